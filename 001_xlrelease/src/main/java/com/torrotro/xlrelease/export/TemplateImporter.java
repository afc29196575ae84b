/*
 * Imports templates from exported JSON text. importReleaseStream parses the stream into one JSON
 * object per template, optionally upgrades each, and turns it into a Release marked as TEMPLATE,
 * collecting warnings for each template. Only after every template has been converted does it
 * create them one by one in the given container. It returns one ImportResult per template, in
 * input order. Creation moves each template's teams out before saving and stores them through the
 * team service, with new ids under the created template.
 */
package com.torrotro.xlrelease.export;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.torrotro.deployit.plumbing.CurrentVersion;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Team;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.json.CiJson;
import com.torrotro.xlrelease.service.CiIdService;
import com.torrotro.xlrelease.service.ReleaseService;
import com.torrotro.xlrelease.service.TeamService;
import com.torrotro.xlrelease.views.ImportResult;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.codehaus.jettison.json.JSONTokener;
import org.springframework.stereotype.Service;

import static com.google.common.base.Preconditions.checkArgument;

/**
 * Creates templates from their JSON: one template object or an array of them, as exported.
 */
@Service
public class TemplateImporter {

    private final TemplateImportUpgrader templateImportUpgrader;
    private final ReleaseService releaseService;
    private final TeamService teamService;
    private final CiIdService ciIdService;

    public TemplateImporter(TemplateImportUpgrader templateImportUpgrader, ReleaseService releaseService, TeamService teamService,
                            CiIdService ciIdService) {
        this.templateImportUpgrader = templateImportUpgrader;
        this.releaseService = releaseService;
        this.teamService = teamService;
        this.ciIdService = ciIdService;
    }

    /**
     * With upgrade, the JSON is first brought from the version it was exported from (the current one when none is
     * given) to the current data model. Every template is read before the first is created, so content that cannot
     * be read creates none.
     */
    public List<ImportResult> importReleaseStream(InputStream input, boolean upgrade, String containerId, String version) {
        List<Release> templates = new ArrayList<>();
        List<List<String>> warnings = new ArrayList<>();
        for (JSONObject json : parse(input)) {
            List<String> templateWarnings = new ArrayList<>();
            if (upgrade) {
                // The upgrader's result is used only for its warnings; toTemplate then reads this
                // same json object. A missing version means the JSON is treated as coming from the
                // current version.
                templateWarnings.addAll(templateImportUpgrader.upgrade(json, version != null ? version : CurrentVersion.get()).getWarnings());
            }
            templates.add(toTemplate(json));
            // warnings stays aligned by index with templates, so the i-th result gets the i-th
            // template's warnings.
            warnings.add(templateWarnings);
        }

        List<ImportResult> results = new ArrayList<>();
        // Templates are created only here. If creating one throws, the ones before it stay
        // created.
        for (int i = 0; i < templates.size(); i++) {
            Release template = create(templates.get(i), containerId);
            results.add(new ImportResult(template.getId(), template.getTitle(), warnings.get(i)));
        }
        return results;
    }

    private static List<JSONObject> parse(InputStream input) {
        try {
            // Reads the whole stream as UTF-8 and takes only the first JSON value; anything after
            // it is not examined.
            Object content = new JSONTokener(new String(input.readAllBytes(), StandardCharsets.UTF_8)).nextValue();
            List<JSONObject> templates = new ArrayList<>();
            if (content instanceof JSONArray) {
                JSONArray array = (JSONArray) content;
                for (int i = 0; i < array.length(); i++) {
                    // A non-object element makes getJSONObject throw JSONException, which is
                    // rethrown below as IllegalArgumentException.
                    templates.add(array.getJSONObject(i));
                }
            } else {
                // A top-level scalar is rejected here with IllegalArgumentException.
                checkArgument(content instanceof JSONObject, "A template or a list of templates is expected");
                templates.add((JSONObject) content);
            }
            return templates;
        } catch (JSONException e) {
            // Unreadable JSON becomes IllegalArgumentException, like the other input checks, while
            // a failure reading the stream is wrapped as unchecked.
            throw new IllegalArgumentException("The templates could not be read: " + e.getMessage(), e);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Release toTemplate(JSONObject json) {
        Release template;
        try {
            // The Jettison object is turned back into text and read as a Jackson tree so that
            // CiJson can build the Release.
            template = CiJson.fromTree(CiJson.mapper().readTree(json.toString()), Release.class);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e.getOriginalMessage(), e);
        }
        // This runs in the first loop, so a template without a title stops the import before any
        // template is created.
        checkArgument(template.hasTitle(), "Template title is mandatory");
        // The status is forced to TEMPLATE whatever the JSON held.
        template.setStatus(ReleaseStatus.TEMPLATE);
        return template;
    }

    /**
     * The teams of the template are kept by the team service, not in the template.
     */
    private Release create(Release template, String containerId) {
        List<Team> teams = template.getTeams();
        // The teams are detached so createTemplate does not store them inside the template.
        template.setTeams(new ArrayList<>());
        Release created = releaseService.createTemplate(template, containerId);
        if (!teams.isEmpty()) {
            // Ids from the file are replaced with ids made unique under the created template's id
            // before saving.
            teams.forEach(team -> team.setId(ciIdService.getUniqueId(team.getType(), created.getId())));
            teamService.saveTeams(created.getId(), teams);
        }
        return created;
    }
}
