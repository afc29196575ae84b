/*
 * Builds the two callbacks that conclude a task's failure handler, using the actor service and
 * task repository supplied by the implementing class. The recover callback reloads the task and,
 * if the same execution is still running, applies its recover op: skip the task, restart its phase
 * and resume the release, or fail it. The fallback callback fails the task with the handler's
 * error message.
 */
package com.torrotro.xlrelease.script;

import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.status.TaskStatus;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.TaskRepository;
import com.torrotro.xlrelease.script.DefaultScriptService.ScriptTaskResults;
import com.torrotro.xlrelease.user.User;

import java.util.function.Consumer;

/**
 * What happens after a failure handler: when it succeeded the task's recover op applies, otherwise the task fails.
 */
public interface ExecuteRecoverCallback {

    ReleaseActorService exec();

    TaskRepository taskRepo();

    ServerConfiguration serverConfiguration();

    default Consumer<ScriptTaskResults> recoverCallback(Task task) {
        return results -> {
            Task current = taskRepo().findById(task.getId());
            // A task that moved on, or runs under a new execution id, while the handler ran is
            // left alone.
            if (!current.isStillExecutingScript(task.getExecutionId())) {
                return;
            }
            switch (current.getTaskRecoverOp()) {
                case SKIP_TASK:
                    exec().markTaskAsDone(task.getId(), task.getExecutionId(), TaskStatus.SKIPPED, "Skipped by the failure handler.", results);
                    break;
                case RESTART_PHASE:
                    // The release and phase ids are derived from the task id, so the restart and
                    // the resume target the task's own release.
                    exec().restartPhases(Ids.releaseIdFrom(task.getId()), Ids.phaseIdFrom(task.getId()));
                    exec().resumeRelease(Ids.releaseIdFrom(task.getId()));
                    break;
                default:
                    // Any other recover op fails the task, passing the handler's results along.
                    exec().failTask(task.getId(), task.getExecutionId(), "The failure handler script ran.", results);
            }
        };
    }

    default Consumer<Exception> fallbackCallback(Task task) {
        // Unlike the recover path, this makes no current-execution check and passes no results.
        return error -> exec().failTask(task.getId(), task.getExecutionId(),
                String.format("The failure handler failed: %s", error.getMessage()), null);
    }
}
