package com.torrotro.xlrelease.service;

import com.torrotro.xlrelease.domain.Changes;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.status.TaskStatus;

/**
 * The script pool was full, so the task is queued with the given status until it is resumed.
 */
public class QueueTaskResult implements PostActionResult {
    private final Task task;
    private final TaskStatus status;

    public QueueTaskResult(Task task, TaskStatus status) {
        this.task = task;
        this.status = status;
    }

    @Override
    public void handle(Changes changes) {
        changes.addAll(task.getRelease().queueTask(task.getId(), status));
    }
}
