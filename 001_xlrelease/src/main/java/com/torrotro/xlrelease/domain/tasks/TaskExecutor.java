/*
 * Contract for executors of one task class: getTaskClass names the class, and
 * executeWithSoftReference runs a task given by soft reference with a scrubber.
 */
package com.torrotro.xlrelease.domain.tasks;

import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.script.TaskSoftReference;
import com.torrotro.xlrelease.utils.SensitiveValueScrubber;

/**
 * Runs automated tasks of one task class.
 */
public interface TaskExecutor<T extends Task> {

    Class<T> getTaskClass();

    void executeWithSoftReference(TaskSoftReference<T> taskRef, SensitiveValueScrubber scrubber);
}
