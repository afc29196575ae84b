/*
 * Looks up phase titles and restarts phases through the release actor service. The phase's release
 * is found from the phase id with Ids.releaseIdFrom.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.query.ResolveOptions;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
public class PhaseService {

    private final ReleaseService releaseService;
    private final ReleaseActorService releaseActorService;

    public PhaseService(ReleaseService releaseService, @Lazy ReleaseActorService releaseActorService) {
        this.releaseService = releaseService;
        this.releaseActorService = releaseActorService;
    }

    public String getTitle(String phaseId) {
        // A minimal read, without comments or attachments; only the phase title is taken from it.
        return releaseService.findById(Ids.releaseIdFrom(phaseId), ResolveOptions.MINIMAL()).getPhase(phaseId).getTitle();
    }

    /**
     * Restarts the release from the phase with its tasks as they were first planned, then resumes it if asked.
     */
    public void restartPhases(String releaseId, String phaseId, boolean resumeRelease) {
        // Without resumeRelease, only the restart is requested.
        releaseActorService.restartPhases(releaseId, phaseId);
        if (resumeRelease) {
            releaseActorService.resumeRelease(releaseId);
        }
    }
}
