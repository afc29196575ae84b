package com.torrotro.xlrelease.script;

import com.torrotro.xlrelease.TestServer;
import com.torrotro.xlrelease.domain.Comment;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.status.TaskStatus;
import com.torrotro.xlrelease.json.CiJson;
import com.torrotro.xlrelease.service.ReleaseService;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import static com.torrotro.xlrelease.TestServer.admin;
import static com.torrotro.xlrelease.TestServer.bean;
import static com.torrotro.xlrelease.TestServer.json;

/**
 * Starts releases from templates imported through the REST API, and finds what became of their tasks.
 */
abstract class ScriptReleases {

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    static Map<String, Object> script(String script, Object... more) {
        Map<String, Object> task = map(more);
        task.putAll(map("type", "xlrelease.ScriptTask", "title", "t", "script", script));
        return task;
    }

    /**
     * A custom script task whose output property of the given name goes to the variable "out".
     */
    static Map<String, Object> custom(String output, Object... pythonScript) {
        return map("type", "xlrelease.CustomScriptTask", "title", "c", "pythonScript", map(pythonScript), "variableMapping", map("pythonScript." + output, "${out}"));
    }

    @SafeVarargs
    static String start(List<Map<String, Object>>... phases) {
        return start(null, Map.of(), phases);
    }

    /**
     * Starts a release of a new template (in the folder, if one is given) whose scripts run as admin unless the release
     * fields say otherwise; it has a variable "out" and one phase "P" per task list. Returns the release id.
     */
    @SafeVarargs
    static String start(String folder, Map<String, Object> fields, List<Map<String, Object>>... phases) {
        Map<String, Object> template = map("type", "xlrelease.Release", "title", "scripts " + UUID.randomUUID(), "status", "TEMPLATE",
                "scriptUsername", "admin", "scriptUserPassword", "admin", "variables", List.of(map("type", "xlrelease.StringVariable", "key", "out")));
        template.putAll(fields);
        template.put("phases", Arrays.stream(phases).map(tasks -> map("type", "xlrelease.Phase", "title", "P", "tasks", tasks)).collect(Collectors.toList()));
        try {
            String templateId = json(admin("POST", "/api/v1/templates/import" + (folder == null ? "" : "?folderId=" + folder),
                    CiJson.mapper().writeValueAsString(template))).get(0).get("id").asText();
            return json(admin("POST", "/api/v1/templates/" + templateId + "/start", "{\"releaseTitle\":\"r\"}")).get("id").asText();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Release release(String releaseId) {
        return bean(ReleaseService.class).findById(releaseId);
    }

    static Task task(String releaseId, int phase, int task) {
        return release(releaseId).getPhases().get(phase).getTasks().get(task);
    }

    static Task await(String releaseId, int phase, int task, TaskStatus status) {
        TestServer.await(() -> task(releaseId, phase, task).getStatus() == status);
        return task(releaseId, phase, task);
    }

    static String comments(Task task) {
        return task.getComments().stream().map(Comment::getText).collect(Collectors.joining("|"));
    }

    static Object variable(String releaseId, String key) {
        return release(releaseId).getVariablesByKeys().get(key).getValue();
    }
}
