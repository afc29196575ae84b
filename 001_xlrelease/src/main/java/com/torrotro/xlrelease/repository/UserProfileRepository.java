/*
 * Keeps user profiles in a concurrent map keyed by canonical id. Profiles are copied with
 * CiJson.copy on the way in and on the way out, so callers never hold the stored objects. The one
 * exception is updateLastActive, which changes the stored profile in place. customSearch filters,
 * sorts and pages the stored profiles, then copies the results.
 */
package com.torrotro.xlrelease.repository;

import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.xlrelease.domain.UserProfile;
import com.torrotro.xlrelease.json.CiJson;

import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.stereotype.Repository;

import scala.Option;

/**
 * User profiles by canonical id (the lowercased username), kept in memory as copies: a change only counts once it is
 * stored again.
 */
@Repository
public class UserProfileRepository {

    /**
     * The stored objects stay in this map; only copies of them ever leave this class.
     */
    private final Map<String, UserProfile> profiles = new ConcurrentHashMap<>();

    public List<UserProfile> findAll() {
        return copies(profiles.values().stream());
    }

    public List<UserProfile> findById(String canonicalId) {
        // Returns a list with zero or one element instead of null.
        return copies(Optional.ofNullable(profiles.get(canonicalId)).stream());
    }

    public boolean exists(String canonicalId) {
        return profiles.containsKey(canonicalId);
    }

    public void create(UserProfile profile) {
        // putIfAbsent checks and inserts in one atomic step; a duplicate id throws, and the stored
        // profile is left as it was.
        if (profiles.putIfAbsent(profile.getCanonicalId(), CiJson.copy(profile)) != null) {
            throw new IllegalArgumentException(String.format("User profile '%s' already exists", profile.getCanonicalId()));
        }
    }

    /**
     * Stores all the profiles, or none of them when one is not stored yet.
     */
    public void update(List<UserProfile> updated) {
        // Every profile is checked before any of them is stored, so one unknown id stops the whole
        // update.
        updated.stream().filter(profile -> !exists(profile.getCanonicalId())).findFirst().ifPresent(profile -> {
            throw new NotFoundException("User profile '%s' not found", profile.getCanonicalId());
        });
        // If the list holds the same id twice, the later profile is the one stored.
        updated.forEach(profile -> profiles.put(profile.getCanonicalId(), CiJson.copy(profile)));
    }

    public void delete(String canonicalId) {
        // Removing an unknown id does nothing.
        profiles.remove(canonicalId);
    }

    public int countUserWithLoginAllowed() {
        // Counts the stored profiles directly, without copying them.
        return (int) profiles.values().stream().filter(UserProfile::isLoginAllowed).count();
    }

    /**
     * Profiles whose email and full name contain the given texts (ignoring case), with the given login flag and last
     * active within the given dates (inclusive); a null criterion matches all. Results are ordered by canonical id and
     * paged when a page size is given.
     */
    public List<UserProfile> customSearch(String email, String fullName, Boolean loginAllowed, Date lastActiveAfter,
                                          Date lastActiveBefore, Option<Long> page, Option<Long> resultsPerPage) {
        Stream<UserProfile> found = profiles.values().stream()
                .filter(profile -> containsIgnoringCase(profile.getEmail(), email))
                .filter(profile -> containsIgnoringCase(profile.getFullName(), fullName))
                .filter(profile -> loginAllowed == null || profile.isLoginAllowed() == loginAllowed)
                .filter(profile -> lastActiveAfter == null || profile.getLastActive() != null && !profile.getLastActive().before(lastActiveAfter))
                .filter(profile -> lastActiveBefore == null || profile.getLastActive() != null && !profile.getLastActive().after(lastActiveBefore))
                .sorted(Comparator.comparing(UserProfile::getCanonicalId));
        if (resultsPerPage.isDefined()) {
            long size = resultsPerPage.get();
            // Pages count from zero: with page 2 and 10 results per page, 20 profiles are skipped
            // and profiles 21 to 30 are returned. A page given without a page size is ignored.
            found = found.skip((page.isDefined() ? page.get() : 0L) * size).limit(size);
        }
        return copies(found);
    }

    public boolean updateLastActive(String canonicalId, Date lastActive) {
        // computeIfPresent changes the stored profile atomically for that key, and returns null
        // for an unknown id, which gives false.
        return profiles.computeIfPresent(canonicalId, (id, profile) -> {
            profile.setLastActive(lastActive);
            return profile;
        }) != null;
    }

    public int updateLastActiveBatch(Map<String, Date> lastActiveByCanonicalId) {
        // Only ids that have a stored profile are counted.
        return (int) lastActiveByCanonicalId.entrySet().stream()
                .filter(entry -> updateLastActive(entry.getKey(), entry.getValue()))
                .count();
    }

    private static boolean containsIgnoringCase(String value, String part) {
        // A part that Strings.isBlank accepts matches every profile, even one with a null value;
        // otherwise a null value never matches. Both sides are lowercased with the default locale.
        return Strings.isBlank(part) || value != null && value.toLowerCase().contains(part.toLowerCase());
    }

    private static List<UserProfile> copies(Stream<UserProfile> stored) {
        // Each profile is copied, so callers can change the results without touching what is
        // stored.
        return stored.map(CiJson::copy).collect(Collectors.toList());
    }
}
