/*
 * Wraps one piece of task work as a Supplier that the Scheduler runs, with a short description
 * naming the kind of work. The factories are the only way to build one, and each fixes that
 * description. When the work throws a RuntimeException, get logs it, asks ReleaseActorService to
 * fail the task asynchronously for the run named by executionId, and then rethrows it. Errors that
 * are not RuntimeExceptions pass through without failing the task.
 */
package com.torrotro.deployit.plumbing.scheduler;

import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.user.User;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;

/**
 * Work for a task, run by the scheduler. Whatever escapes the work fails the task, for the run it was started for.
 */
public class FutureTaskAdapter<T> implements Supplier<T> {
    private static final Logger logger = LoggerFactory.getLogger(FutureTaskAdapter.class);

    /**
     * Used in both the log line and the failure comment. For example, a precondition whose
     * exception says "timeout" fails the task with "The precondition failed: timeout".
     */
    private final String description;
    private final String taskId;
    private final ReleaseActorService releaseActorService;
    /**
     * Names the run the work belongs to. It is handed on with the failure so that only that run of
     * the task is failed.
     */
    private final String executionId;
    private final Supplier<T> work;

    /**
     * Private, so every instance carries one of the fixed descriptions set by the factories below.
     */
    private FutureTaskAdapter(String description, String taskId, ReleaseActorService releaseActorService, String executionId, Supplier<T> work) {
        this.description = description;
        this.taskId = taskId;
        this.releaseActorService = releaseActorService;
        this.executionId = executionId;
        this.work = work;
    }

    public static <T> FutureTaskAdapter<T> ofScriptTask(String taskId, ReleaseActorService releaseActorService, String executionId, Supplier<T> work) {
        return new FutureTaskAdapter<>("script", taskId, releaseActorService, executionId, work);
    }

    public static <T> FutureTaskAdapter<T> ofCustomScriptTask(String taskId, boolean abortScriptInProgress, ReleaseActorService releaseActorService,
                                                              String executionId, Supplier<T> work) {
        // The flag only picks the wording. A failing abort script reads "The abort script failed:
        // ..." rather than "The custom script failed: ...".
        return new FutureTaskAdapter<>(abortScriptInProgress ? "abort script" : "custom script", taskId, releaseActorService, executionId, work);
    }

    public static <T> FutureTaskAdapter<T> ofPrecondition(String taskId, ReleaseActorService releaseActorService, String executionId, Supplier<T> work) {
        return new FutureTaskAdapter<>("precondition", taskId, releaseActorService, executionId, work);
    }

    public static <T> FutureTaskAdapter<T> ofFacetCheck(String taskId, ReleaseActorService releaseActorService, String executionId, Supplier<T> work) {
        return new FutureTaskAdapter<>("facet check", taskId, releaseActorService, executionId, work);
    }

    public static <T> FutureTaskAdapter<T> ofFailureHandler(String taskId, ReleaseActorService releaseActorService, String executionId, Supplier<T> work) {
        return new FutureTaskAdapter<>("failure handler", taskId, releaseActorService, executionId, work);
    }

    public static <T> FutureTaskAdapter<T> ofCreateReleaseTask(String taskId, ReleaseActorService releaseActorService, String executionId, Supplier<T> work) {
        return new FutureTaskAdapter<>("create release", taskId, releaseActorService, executionId, work);
    }

    public String getTaskId() {
        return taskId;
    }

    @Override
    public T get() {
        try {
            // The work's result is passed through unchanged. Only the failure path adds anything.
            return work.get();
        } catch (RuntimeException e) {
            logger.error("The {} of task {} failed", description, taskId, e);
            // The fail runs on another thread under the release's lock, so get rethrows without
            // waiting for that lock. Option.apply turns a null executionId into None. A null
            // exception message is formatted as the text "null".
            releaseActorService.failTaskAsync(taskId, String.format("The %s failed: %s", description, e.getMessage()), User.SYSTEM, Option.apply(executionId));
            // Rethrown so that the CompletableFuture from Scheduler.supplyAsync completes
            // exceptionally and the caller sees the failure too.
            throw e;
        }
    }
}
