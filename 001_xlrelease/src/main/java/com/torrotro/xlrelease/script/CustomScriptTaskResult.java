/*
 * Common base for the outcomes of a custom script task; each subclass decides in doSave what the
 * engine does next.
 */
package com.torrotro.xlrelease.script;

import org.springframework.security.core.Authentication;

import scala.Option;

public abstract class CustomScriptTaskResult extends ScriptResult {

    protected CustomScriptTaskResult(String taskId, String executionId, String log, Option<String> attachmentId, Authentication authentication) {
        super(taskId, executionId, log, attachmentId, authentication);
    }
}
