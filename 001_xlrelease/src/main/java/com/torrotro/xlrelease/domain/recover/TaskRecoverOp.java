/*
 * Names three recovery operations: skipping the task, restarting its phase, running a script.
 */
package com.torrotro.xlrelease.domain.recover;

public enum TaskRecoverOp {
    SKIP_TASK, RESTART_PHASE, RUN_SCRIPT
}
