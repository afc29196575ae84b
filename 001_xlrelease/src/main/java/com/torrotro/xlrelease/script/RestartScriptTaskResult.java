/*
 * Outcome of a script task that asked for phases to restart. Saving it restarts from the phase
 * named by the carried exception, resuming the release when that exception says so.
 */
package com.torrotro.xlrelease.script;

import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.service.PhaseService;
import com.torrotro.xlrelease.service.RestartPhasesException;

import org.springframework.security.core.Authentication;

import scala.Option;

public class RestartScriptTaskResult extends ScriptTaskResult {
    private final RestartPhasesException restart;

    public RestartScriptTaskResult(String taskId, String executionId, String log, Option<String> attachmentId,
                                   DefaultScriptService.ScriptTaskResults results, RestartPhasesException restart, Authentication authentication) {
        // The script's results go to the superclass; doSave here does not use them.
        super(taskId, executionId, log, attachmentId, results, authentication);
        this.restart = restart;
    }

    @Override
    protected void doSave(ReleaseActorService releaseActorService, PhaseService phaseService) {
        phaseService.restartPhases(restart.getReleaseId(), restart.getPhaseId(), restart.isResumeRelease());
    }
}
