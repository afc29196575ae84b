package com.torrotro.xlrelease.service;

/**
 * Raised by a script to restart a release from a phase; the release is then paused, or resumed when asked.
 */
public class RestartPhasesException extends Exception {
    private final String releaseId;
    private final String phaseId;
    private final boolean resumeRelease;

    public RestartPhasesException(String releaseId, String phaseId, boolean resumeRelease) {
        super(String.format("Restart of release %s from phase %s", releaseId, phaseId));
        this.releaseId = releaseId;
        this.phaseId = phaseId;
        this.resumeRelease = resumeRelease;
    }

    public String getReleaseId() {
        return releaseId;
    }

    public String getPhaseId() {
        return phaseId;
    }

    public boolean isResumeRelease() {
        return resumeRelease;
    }
}
