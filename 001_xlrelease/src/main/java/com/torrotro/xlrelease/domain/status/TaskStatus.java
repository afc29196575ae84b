/*
 * Task states. isDone covers COMPLETED, SKIPPED and ABORTED, and isDoneInAdvance covers the two
 * IN_ADVANCE states. isActive is true for every other state except PLANNED, so QUEUED, FAILING and
 * FAILED all count as active.
 */
package com.torrotro.xlrelease.domain.status;

public enum TaskStatus {
    PLANNED, PENDING, WAITING_FOR_INPUT, IN_PROGRESS, QUEUED, ABORT_SCRIPT_QUEUED, FAILURE_HANDLER_QUEUED,
    PRECONDITION_IN_PROGRESS, FACET_CHECK_IN_PROGRESS, FAILURE_HANDLER_IN_PROGRESS, ABORT_SCRIPT_IN_PROGRESS,
    FAILING, FAILED, COMPLETED, COMPLETED_IN_ADVANCE, SKIPPED, SKIPPED_IN_ADVANCE, ABORTED;

    public boolean isDoneInAdvance() {
        return this == COMPLETED_IN_ADVANCE || this == SKIPPED_IN_ADVANCE;
    }

    public boolean isDone() {
        return this == COMPLETED || this == SKIPPED || this == ABORTED;
    }

    public boolean isActive() {
        return this != PLANNED && !isDone() && !isDoneInAdvance();
    }
}
