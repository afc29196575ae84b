/*
 * Phase states; isDone is true only for COMPLETED, SKIPPED and ABORTED, not FAILED.
 */
package com.torrotro.xlrelease.domain.status;

public enum PhaseStatus {
    PLANNED, IN_PROGRESS, FAILING, FAILED, COMPLETED, SKIPPED, ABORTED;

    public boolean isDone() {
        return this == COMPLETED || this == SKIPPED || this == ABORTED;
    }
}
