/*
 * Result of a facet check that found the environments not yet available. Saving it postpones the
 * task until nextDate, passing the run's log and execution id along.
 */
package com.torrotro.xlrelease.script;

import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.service.PhaseService;

import java.util.Date;

import org.springframework.security.core.Authentication;

import scala.Option;

/**
 * The environments become available at a later date; the task waits until then.
 */
public class AwaitFacetCheckResult extends FacetCheckResult {
    /**
     * When the task should try again; it is handed unchanged to the actor service.
     */
    private final Date nextDate;

    public AwaitFacetCheckResult(String taskId, String executionId, String log, Option<String> attachmentId, Date nextDate, Authentication authentication) {
        super(taskId, executionId, log, attachmentId, authentication);
        this.nextDate = nextDate;
    }

    @Override
    protected void doSave(ReleaseActorService releaseActorService, PhaseService phaseService) {
        releaseActorService.postponeUntilEnvironmentsAreReserved(taskId, nextDate, log, executionId);
    }
}
