/*
 * Helpers that walk an exported release held as JSON, offered in parallel for Jettison JSONObject
 * and Jackson ObjectNode trees. Tasks are found by recursing through every "tasks" array under
 * each entry of "phases", so nested task containers are included. getPhase uses the same recursion
 * to find which phase holds a given task, matching by object identity. Other helpers test whether
 * a "type" string is registered, turn a task into a manual task, and flag a task for attention.
 */
package com.torrotro.xlrelease.export;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.CustomScriptTask;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.status.FlagStatus;
import com.torrotro.xlrelease.json.JsonKeys;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class TemplateJsonHelper {

    /**
     * Keys that resetToManualTask keeps even though they are not descriptor properties of the
     * manual task type.
     */
    private static final Set<String> DEFAULT_PROPERTIES = Collections.unmodifiableSet(Sets.newHashSet("id", "type"));

    /**
     * True only when the task's "type" string equals the string form of the CustomScriptTask type;
     * a missing "type" key throws JSONException.
     */
    public static boolean isCustomScriptTask(JSONObject task) throws JSONException {
        return task.getString("type").equals(Type.valueOf(CustomScriptTask.class).toString());
    }

    /**
     * Works on any JSON object with a "type" key, whether script, dashboard or tile. The name is
     * looked up as a Type and counts as not found when that Type reports it does not exist.
     */
    public static boolean typeNotFound(JSONObject pythonScript) throws JSONException {
        return !Type.valueOf(pythonScript.getString("type")).exists();
    }

    public static boolean typeNotFound(ObjectNode pythonScript) {
        return !Type.valueOf(pythonScript.get("type").asText()).exists();
    }

    /**
     * The type is rewritten before the key scan, and "id" and "type" are exempt, so both survive;
     * every other key not named by a property descriptor of the manual task type is dropped.
     * Example: with keys id, type, title and pythonScript, where title is a manual-task property
     * and pythonScript is not, the result keeps id, type and title.
     */
    public static void resetToManualTask(JSONObject task) throws JSONException {
        Type manualTaskType = Type.valueOf(Task.class);
        task.put("type", manualTaskType.toString());

        Set<String> propertiesOnManualTask = Sets.newHashSet();
        for (PropertyDescriptor propertyDescriptor : manualTaskType.getDescriptor().getPropertyDescriptors()) {
            propertiesOnManualTask.add(propertyDescriptor.getName());
        }

        // Keys are copied out first so that the removals below do not happen while task.keys() is
        // still being iterated.
        Set<String> propertiesOnUnknownTask = Sets.newHashSet();
        for (@SuppressWarnings("unchecked") Iterator<String> i = task.keys(); i.hasNext(); ) {
            propertiesOnUnknownTask.add(i.next());
        }

        for (String property : propertiesOnUnknownTask) {
            if (!propertiesOnManualTask.contains(property) && !DEFAULT_PROPERTIES.contains(property)) {
                task.remove(property);
            }
        }
    }

    /**
     * Stores the FlagStatus constant itself, while the ObjectNode overload stores its string form.
     */
    public static void flagTask(JSONObject task, String warningMessage) throws JSONException {
        task.put("flagStatus", FlagStatus.ATTENTION_NEEDED);
        task.put("flagComment", warningMessage);
    }

    public static void flagTask(ObjectNode task, String warningMessage) {
        task.put("flagStatus", FlagStatus.ATTENTION_NEEDED.toString());
        task.put("flagComment", warningMessage);
    }

    /**
     * Returns tasks in depth-first order, each parent before its subtasks; a release without
     * "phases" yields an empty list. The listed objects are the ones inside the release, so
     * callers that edit them edit the release.
     */
    public static List<JSONObject> getTasksFromRelease(JSONObject releaseJson) throws JSONException {
        List<JSONObject> allTasks = Lists.newArrayList();
        if (!releaseJson.has("phases")) {
            return allTasks;
        }

        JSONArray phases = releaseJson.getJSONArray("phases");
        for (int i = 0; i < phases.length(); i++) {
            JSONObject phaseJson = phases.getJSONObject(i);
            getAllTasks(phaseJson, allTasks);
        }
        return allTasks;
    }

    /**
     * Same walk as the Jettison version, but phases and tasks that are not JSON objects are
     * skipped instead of raising an error.
     */
    public static List<ObjectNode> getTasksFromRelease(ObjectNode releaseJson) {
        List<ObjectNode> allTasks = Lists.newArrayList();
        if (!releaseJson.has("phases")) {
            return allTasks;
        }

        Iterator<JsonNode> phases = releaseJson.get("phases").elements();
        while (phases.hasNext()) {
            JsonNode phaseJson = phases.next();
            if (phaseJson instanceof ObjectNode) {
                getAllTasks((ObjectNode) phaseJson, allTasks);
            }
        }
        return allTasks;
    }

    /**
     * Only extensions carrying "tiles", "rows" and "columns" count as dashboards; other extensions
     * are skipped, and a release with no extensions key gives an empty list.
     */
    public static List<JSONObject> getDashboardsFromRelease(JSONObject releaseJson) throws JSONException {
        List<JSONObject> allDashboards = Lists.newArrayList();
        if (!releaseJson.has(JsonKeys.extensions())) {
            return allDashboards;
        }

        JSONArray extensions = releaseJson.getJSONArray(JsonKeys.extensions());
        for (int i = 0; i < extensions.length(); i++) {
            JSONObject extension = extensions.getJSONObject(i);
            if (!extension.has(JsonKeys.tiles()) || !extension.has("rows") || !extension.has("columns")) {
                continue;
            }
            allDashboards.add(extension);
        }
        return allDashboards;
    }

    /**
     * Appends each task and then recurses into it, which places subtasks directly after their
     * parent.
     */
    private static void getAllTasks(ObjectNode containerJson, List<ObjectNode> allTasks) {
        if (!containerJson.has("tasks")) {
            return;
        }
        Iterator<JsonNode> tasks = containerJson.get("tasks").elements();
        while (tasks.hasNext()) {
            JsonNode taskJson = tasks.next();
            if (taskJson instanceof ObjectNode) {
                allTasks.add((ObjectNode) taskJson);
                getAllTasks((ObjectNode) taskJson, allTasks);
            }
        }
    }

    /**
     * Returns the same list it was given after appending to it; getTasksFromRelease ignores the
     * return value.
     */
    private static List<JSONObject> getAllTasks(JSONObject containerJson, List<JSONObject> allTasks) throws JSONException {
        if (!containerJson.has("tasks")) {
            return allTasks;
        }
        JSONArray tasks = containerJson.getJSONArray("tasks");
        for (int j = 0; j < tasks.length(); j++) {
            JSONObject taskJson = tasks.getJSONObject(j);
            allTasks.add(taskJson);
            getAllTasks(taskJson, allTasks);

        }
        return allTasks;
    }

    /**
     * Returns null when there are no phases or when no phase's task tree contains the task. The
     * task must be the very instance taken from this release, because containsTask compares
     * references.
     */
    public static JSONObject getPhase(JSONObject taskJson, JSONObject releaseJson) throws JSONException {
        if (!releaseJson.has("phases")) {
            return null;
        }
        JSONArray phases = releaseJson.getJSONArray("phases");
        for (int i = 0; i < phases.length(); i++) {
            JSONObject phaseJson = phases.getJSONObject(i);
            if (containsTask(phaseJson, taskJson)) {
                return phaseJson;
            }
        }
        return null;
    }

    /**
     * Jackson counterpart of the search above; non-object phases are skipped, and null is returned
     * in the same cases.
     */
    public static ObjectNode getPhase(ObjectNode taskJson, ObjectNode releaseJson) {
        if (!releaseJson.has("phases")) {
            return null;
        }
        Iterator<JsonNode> phases = releaseJson.get("phases").elements();
        while (phases.hasNext()) {
            JsonNode phaseJson = phases.next();
            if (phaseJson instanceof ObjectNode) {
                if (containsTask((ObjectNode) phaseJson, taskJson)) {
                    return (ObjectNode) phaseJson;
                }
            }
        }
        return null;
    }

    /**
     * Searches depth first and stops at the first match; because equality is by reference, an
     * equal-looking copy of a task is not found.
     */
    private static boolean containsTask(JSONObject containerJson, JSONObject taskToFind) throws JSONException {
        if (!containerJson.has("tasks")) {
            return false;
        }
        JSONArray tasks = containerJson.getJSONArray("tasks");
        for (int j = 0; j < tasks.length(); j++) {
            JSONObject taskJson = tasks.getJSONObject(j);
            if (taskToFind == taskJson) {
                return true;
            }
            if (containsTask(taskJson, taskToFind)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Entries in a "tasks" array that are not JSON objects are neither matched nor searched.
     */
    private static boolean containsTask(ObjectNode containerJson, ObjectNode taskToFind) {
        if (!containerJson.has("tasks")) {
            return false;
        }
        Iterator<JsonNode> tasks = containerJson.get("tasks").elements();
        while (tasks.hasNext()) {
            JsonNode taskJson = tasks.next();
            if (taskJson instanceof ObjectNode) {
                if (taskToFind == taskJson) {
                    return true;
                }
                if (containsTask((ObjectNode) taskJson, taskToFind)) {
                    return true;
                }
            }
        }
        return false;
    }

}
