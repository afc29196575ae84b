/*
 * Outcome of a facet check whose script failed. Saving it reports the script failure for the task,
 * with the run's log and attachment if any, and without variable results.
 */
package com.torrotro.xlrelease.script;

import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.service.PhaseService;

import java.util.Optional;

import org.springframework.security.core.Authentication;

import scala.Option;

public class FailureFacetCheckResult extends FacetCheckResult {

    public FailureFacetCheckResult(String taskId, String executionId, String log, Option<String> attachmentId, Authentication authentication) {
        super(taskId, executionId, log, attachmentId, authentication);
    }

    @Override
    protected void doSave(ReleaseActorService releaseActorService, PhaseService phaseService) {
        releaseActorService.scriptFailed(taskId, executionId, log, attachment(), Optional.empty());
    }
}
