/*
 * Saves a successful custom script task run through the release actor service, picking the call by
 * whether the results name a next script path.
 */
package com.torrotro.xlrelease.script;

import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.service.PhaseService;

import java.util.Optional;

import org.springframework.security.core.Authentication;

import scala.Option;

/**
 * A run that scheduled a next script only saves its results; the task completes after the run that schedules none.
 */
public class SuccessCustomScriptTaskResult extends CustomScriptTaskResult {
    /**
     * Must not be null: doSave reads its next script path before choosing either call.
     */
    private final DefaultScriptService.CustomScriptTaskResults results;

    public SuccessCustomScriptTaskResult(String taskId, String executionId, String log, Option<String> attachmentId,
                                         DefaultScriptService.CustomScriptTaskResults results, Authentication authentication) {
        super(taskId, executionId, log, attachmentId, authentication);
        this.results = results;
    }

    @Override
    protected void doSave(ReleaseActorService releaseActorService, PhaseService phaseService) {
        if (results.getNextScriptPath() != null) {
            releaseActorService.saveCustomScriptResults(taskId, results, executionId);
        } else {
            // Optional.of, unlike the Optional.ofNullable of SuccessScriptTaskResult, also throws
            // on null results, so this path needs results as well.
            releaseActorService.finishCustomScriptTask(taskId, executionId, log, attachment(), Optional.of(results));
        }
    }
}
