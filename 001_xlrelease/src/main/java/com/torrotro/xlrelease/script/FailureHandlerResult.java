package com.torrotro.xlrelease.script;

import com.torrotro.xlrelease.actors.ReleaseActorService;

import java.util.function.Consumer;

/**
 * What a failure handler came to: it hands its variable changes to the recover step, or its error to the fallback.
 */
public abstract class FailureHandlerResult {
    protected final String taskId;
    protected final DefaultScriptService.ScriptTaskResults results;

    protected FailureHandlerResult(String taskId, DefaultScriptService.ScriptTaskResults results) {
        this.taskId = taskId;
        this.results = results;
    }

    public abstract void executeCallback(ReleaseActorService releaseActorService,
                                         Consumer<DefaultScriptService.ScriptTaskResults> recoverCallback,
                                         Consumer<Exception> fallbackCallback);
}
