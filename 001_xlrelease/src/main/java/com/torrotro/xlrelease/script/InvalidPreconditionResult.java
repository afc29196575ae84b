/*
 * Outcome of a precondition that did not hold. Saving it skips the task with the run's log instead
 * of failing it; any attachment is not passed on.
 */
package com.torrotro.xlrelease.script;

import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.service.PhaseService;

import org.springframework.security.core.Authentication;

import scala.Option;

public class InvalidPreconditionResult extends PreconditionResult {

    public InvalidPreconditionResult(String taskId, String executionId, String log, Option<String> attachmentId, Authentication authentication) {
        super(taskId, executionId, log, attachmentId, authentication);
    }

    @Override
    protected void doSave(ReleaseActorService releaseActorService, PhaseService phaseService) {
        releaseActorService.skipTaskDueToPreconditionCheck(taskId, executionId, log);
    }
}
