/*
 * Common base for the outcomes of a precondition script; each subclass decides in doSave what the
 * engine does with the task.
 */
package com.torrotro.xlrelease.script;

import org.springframework.security.core.Authentication;

import scala.Option;

public abstract class PreconditionResult extends ScriptResult {

    protected PreconditionResult(String taskId, String executionId, String log, Option<String> attachmentId, Authentication authentication) {
        super(taskId, executionId, log, attachmentId, authentication);
    }
}
