/*
 * Base for results of a script task run: it keeps the variable changes the run produced and passes
 * task id, execution id, log, attachment id and user to ScriptResult.
 */
package com.torrotro.xlrelease.script;

import org.springframework.security.core.Authentication;

import scala.Option;

public abstract class ScriptTaskResult extends ScriptResult {
    /**
     * Shared with subclasses, which hand it on when the result is saved.
     */
    protected final DefaultScriptService.ScriptTaskResults results;

    protected ScriptTaskResult(String taskId, String executionId, String log, Option<String> attachmentId,
                               DefaultScriptService.ScriptTaskResults results, Authentication authentication) {
        super(taskId, executionId, log, attachmentId, authentication);
        this.results = results;
    }
}
