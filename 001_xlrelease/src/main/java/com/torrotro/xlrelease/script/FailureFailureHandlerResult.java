/*
 * Outcome of a failure handler that itself failed. executeCallback ignores the recover callback
 * and the actor service and passes the stored exception to the fallback, which in
 * ExecuteRecoverCallback fails the task with its message.
 */
package com.torrotro.xlrelease.script;

import com.torrotro.xlrelease.actors.ReleaseActorService;

import java.util.function.Consumer;

public class FailureFailureHandlerResult extends FailureHandlerResult {
    private final Exception error;

    public FailureFailureHandlerResult(String taskId, DefaultScriptService.ScriptTaskResults results, Exception error) {
        super(taskId, results);
        this.error = error;
    }

    @Override
    public void executeCallback(ReleaseActorService releaseActorService,
                                Consumer<DefaultScriptService.ScriptTaskResults> recoverCallback,
                                Consumer<Exception> fallbackCallback) {
        fallbackCallback.accept(error);
    }
}
