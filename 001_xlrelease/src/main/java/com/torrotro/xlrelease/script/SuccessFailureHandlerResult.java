/*
 * Outcome of a failure handler script that succeeded: instead of saving anything, it hands the
 * variable changes the handler produced to the recover callback, and the fallback callback is not
 * called.
 */
package com.torrotro.xlrelease.script;

import com.torrotro.xlrelease.actors.ReleaseActorService;

import java.util.function.Consumer;

public class SuccessFailureHandlerResult extends FailureHandlerResult {

    public SuccessFailureHandlerResult(String taskId, DefaultScriptService.ScriptTaskResults results) {
        super(taskId, results);
    }

    @Override
    public void executeCallback(ReleaseActorService releaseActorService,
                                Consumer<DefaultScriptService.ScriptTaskResults> recoverCallback,
                                Consumer<Exception> fallbackCallback) {
        recoverCallback.accept(results);
    }
}
