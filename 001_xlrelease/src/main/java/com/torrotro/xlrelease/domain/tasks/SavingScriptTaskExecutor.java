/*
 * Base for executors that hand a task's script to a script service and store its result.
 * runAndSave picks a service through scriptServiceFor on the task behind the soft reference,
 * applies the subclass's run function to it, and passes the finished result to saveScriptResults.
 * If the future fails, the error is logged and the release actor service fails the task
 * asynchronously as the system user, tied to the reference's execution id.
 */
package com.torrotro.xlrelease.domain.tasks;

import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.domain.BaseScriptTask;
import com.torrotro.xlrelease.script.ScriptResult;
import com.torrotro.xlrelease.script.ScriptService;
import com.torrotro.xlrelease.script.TaskSoftReference;
import com.torrotro.xlrelease.script.UnsupportedScriptService;
import com.torrotro.xlrelease.service.PhaseService;
import com.torrotro.xlrelease.user.User;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;

/**
 * Runs a task's script with the script service of its engine, or the unsupported one when none has it, and saves
 * what came of it; a run that ends without a result fails the task.
 */
abstract class SavingScriptTaskExecutor<T extends BaseScriptTask> extends BaseScriptTaskExecutor<T> {
    private static final Logger logger = LoggerFactory.getLogger(SavingScriptTaskExecutor.class);

    private final UnsupportedScriptService unsupportedScriptService;

    SavingScriptTaskExecutor(ReleaseActorService releaseActorService, PhaseService phaseService, List<ScriptService> scriptServices,
                             UnsupportedScriptService unsupportedScriptService) {
        super(releaseActorService, phaseService, scriptServices);
        this.unsupportedScriptService = unsupportedScriptService;
    }

    protected void runAndSave(TaskSoftReference<T> taskRef, Function<ScriptService, CompletableFuture<? extends ScriptResult>> run) {
        // A null from scriptServiceFor means no service handles this task, so the unsupported
        // service runs it instead; run is therefore never given null.
        ScriptService scriptService = Optional.ofNullable(scriptServiceFor(taskRef.get())).orElse(unsupportedScriptService);
        // exceptionally sits after thenAccept, so an exception thrown inside saveScriptResults
        // also fails the task, not only a failed script.
        run.apply(scriptService)
                .thenAccept(this::saveScriptResults)
                .exceptionally(error -> {
                    logger.error("Script of task {} did not finish", taskRef.getTaskId(), error);
                    releaseActorService.failTaskAsync(taskRef.getTaskId(), String.format("The script did not finish: %s", error.getMessage()),
                            User.SYSTEM, Option.apply(taskRef.getExecutionId()));
                    // Returning null completes the recovery stage normally; the resulting future
                    // is not kept.
                    return null;
                });
    }
}
