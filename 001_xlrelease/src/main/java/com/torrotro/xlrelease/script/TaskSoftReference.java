package com.torrotro.xlrelease.script;

import com.torrotro.xlrelease.domain.Task;

import java.lang.ref.SoftReference;
import java.util.function.Supplier;

/**
 * Holds a task for a script run without keeping it from being collected; when it is gone, the supplier reads it again.
 * The ids of the task and of its run are kept apart, so they stay known either way.
 */
public class TaskSoftReference<T extends Task> {
    private final String taskId;
    private final String executionId;
    private final boolean abortScriptInProgress;
    private final SoftReference<T> reference;
    private final Supplier<T> supplier;

    public TaskSoftReference(T task, Supplier<T> supplier) {
        this.taskId = task.getId();
        this.executionId = task.getExecutionId();
        this.abortScriptInProgress = task.isAbortScriptInProgress();
        this.reference = new SoftReference<>(task);
        this.supplier = supplier;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getExecutionId() {
        return executionId;
    }

    public boolean isAbortScriptInProgress() {
        return abortScriptInProgress;
    }

    public T get() {
        T task = reference.get();
        return task != null ? task : supplier.get();
    }
}
