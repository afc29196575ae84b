/*
 * Saves a successful script task run by finishing the task through the release actor service with
 * the run's log, attachment and variable changes; null results become an empty Optional through
 * Optional.ofNullable.
 */
package com.torrotro.xlrelease.script;

import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.service.PhaseService;

import java.util.Optional;

import org.springframework.security.core.Authentication;

import scala.Option;

public class SuccessScriptTaskResult extends ScriptTaskResult {

    public SuccessScriptTaskResult(String taskId, String executionId, String log, Option<String> attachmentId,
                                   DefaultScriptService.ScriptTaskResults results, Authentication authentication) {
        super(taskId, executionId, log, attachmentId, results, authentication);
    }

    @Override
    protected void doSave(ReleaseActorService releaseActorService, PhaseService phaseService) {
        releaseActorService.finishScriptTask(taskId, executionId, log, attachment(), Optional.ofNullable(results));
    }
}
