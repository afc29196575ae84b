package com.torrotro.xlrelease.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.json.CiJson;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

/**
 * Keeps each task as it was when its phase first started, so that restarting the phase puts it back as planned.
 */
@Service
public class TaskBackup {

    private final Map<String, JsonNode> backups = new ConcurrentHashMap<>();

    public void backupTasks(Collection<Task> tasks) {
        tasks.forEach(task -> backups.putIfAbsent(task.getId(), CiJson.toTree(task)));
    }

    /**
     * The task as backed up, or null when it never started.
     */
    public Task getBackup(String taskId) {
        JsonNode backup = backups.get(taskId);
        return backup == null ? null : CiJson.fromTree(backup, Task.class);
    }
}
