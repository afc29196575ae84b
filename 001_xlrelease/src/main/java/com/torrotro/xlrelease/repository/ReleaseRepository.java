/*
 * Keeps each release as a JSON tree keyed by its id, written by CiJson.toTree and read back with
 * CiJson.fromTree. update and delete throw NotFoundException for ids that are not stored, while
 * create writes without checking.
 */
package com.torrotro.xlrelease.repository;

import com.fasterxml.jackson.databind.JsonNode;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.json.CiJson;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

/**
 * Releases and templates, kept in memory as JSON: every read gives a new copy, so a change only counts once it is
 * stored again.
 */
@Repository
public class ReleaseRepository {

    /**
     * Storing trees rather than objects is what makes every read independent of the stored state
     * and of other readers.
     */
    private final Map<String, JsonNode> releases = new ConcurrentHashMap<>();

    public Release findById(String releaseId) {
        JsonNode stored = releases.get(releaseId);
        if (stored == null) {
            throw new NotFoundException("Release '%s' not found", releaseId);
        }
        // Each call builds a new Release, with its children linked by the item deserializer.
        return CiJson.fromTree(stored, Release.class);
    }

    public boolean exists(String releaseId) {
        return releaseId != null && releases.containsKey(releaseId);
    }

    public boolean isTemplate(String releaseId) {
        // Reads the whole release just to get the flag, and throws NotFoundException when the id
        // is not stored.
        return findById(releaseId).isTemplate();
    }

    public void create(Release release) {
        // An existing entry with the same id is replaced without any error.
        releases.put(release.getId(), CiJson.toTree(release));
    }

    public void update(Release release) {
        if (!exists(release.getId())) {
            throw new NotFoundException("Release '%s' not found", release.getId());
        }
        releases.put(release.getId(), CiJson.toTree(release));
    }

    public void delete(String releaseId) {
        // remove returns null only when nothing was stored under the id.
        if (releases.remove(releaseId) == null) {
            throw new NotFoundException("Release '%s' not found", releaseId);
        }
    }

    public List<Release> findAll() {
        // The order follows the map's iteration and is not defined.
        return releases.values().stream().map(node -> CiJson.fromTree(node, Release.class)).collect(Collectors.toList());
    }
}
