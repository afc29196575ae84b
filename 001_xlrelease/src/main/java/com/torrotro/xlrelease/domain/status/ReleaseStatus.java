/*
 * Release states; hasBeenStarted is false only for TEMPLATE and PLANNED, and isDone is true only
 * for COMPLETED and ABORTED, not FAILED.
 */
package com.torrotro.xlrelease.domain.status;

public enum ReleaseStatus {
    TEMPLATE, PLANNED, IN_PROGRESS, PAUSED, FAILING, FAILED, COMPLETED, ABORTED;

    public boolean hasBeenStarted() {
        return this != TEMPLATE && this != PLANNED;
    }

    public boolean isDone() {
        return this == COMPLETED || this == ABORTED;
    }
}
