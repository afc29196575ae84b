/*
 * Serialises work on each release behind its own ReentrantLock, kept in a map keyed by release or
 * template id. Three helpers stack on one another: locked only takes the lock; withRelease also
 * loads the release from ReleaseService inside the lock; withTask also picks the task out of that
 * loaded release. Task and variable ids are turned into their release id through
 * Ids.releaseIdFrom, so all work on one release shares one lock. The public methods choose a
 * helper and delegate to ExecutionService, ReleaseService, CommentService or
 * ChangeExecutionService. A thread that already holds a release's lock can take it again.
 */
package com.torrotro.xlrelease.actors;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.xlrelease.domain.Changes;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.status.TaskStatus;
import com.torrotro.xlrelease.domain.tasks.TaskUpdateDirective;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.script.DefaultScriptService.BaseScriptTaskResults;
import com.torrotro.xlrelease.script.DefaultScriptService.CustomScriptTaskResults;
import com.torrotro.xlrelease.script.DefaultScriptService.ScriptTaskResults;
import com.torrotro.xlrelease.service.ChangeExecutionService;
import com.torrotro.xlrelease.service.CommentService;
import com.torrotro.xlrelease.service.ExecutionService;
import com.torrotro.xlrelease.service.ReleaseService;
import com.torrotro.xlrelease.service.TaskBackup;
import com.torrotro.xlrelease.user.User;
import com.torrotro.xlrelease.utils.OptionallyDecoratedReleaseSupplier;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.security.concurrent.DelegatingSecurityContextExecutorService;
import org.springframework.stereotype.Service;

import scala.Option;

/**
 * The one door to a release: work on a release runs under that release's lock, on the release as it is stored; the
 * "...Async" calls run on another thread after the caller returns, signed in as the caller was.
 */
@Service
public class ReleaseActorService {
    private static final Logger logger = LoggerFactory.getLogger(ReleaseActorService.class);

    /**
     * Properties that say where a task is in its run; an update that keeps the task's state leaves them alone.
     */
    private static final Set<String> TASK_STATE = Set.of("status", "comments", "attachments", "executionId", "failuresCount",
            "startDate", "endDate", "abortScriptInProgress");

    private final ExecutionService executionService;
    private final ReleaseService releaseService;
    private final CommentService commentService;
    private final TaskBackup taskBackup;
    private final ChangeExecutionService changeExecutionService;

    /**
     * One lock per id, created on first use. This class never removes entries from the map.
     */
    private final Map<String, ReentrantLock> locks = new ConcurrentHashMap<>();
    /**
     * The wrapper copies the submitting thread's Spring SecurityContext onto the worker thread for
     * the length of each task. That is how "...Async" work runs signed in as its caller. The
     * cached pool adds threads as needed and has no fixed bound.
     */
    private final ExecutorService asyncExecutor = new DelegatingSecurityContextExecutorService(Executors.newCachedThreadPool());
    /**
     * A single thread that only waits for scheduled start dates. The start itself is handed to
     * asyncExecutor, so one start waiting for a release lock does not delay other starts that fall
     * due.
     */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();

    public ReleaseActorService(@Lazy ExecutionService executionService, ReleaseService releaseService, CommentService commentService,
                               TaskBackup taskBackup, @Lazy ChangeExecutionService changeExecutionService) {
        this.executionService = executionService;
        this.releaseService = releaseService;
        this.commentService = commentService;
        this.taskBackup = taskBackup;
        this.changeExecutionService = changeExecutionService;
    }

    @PreDestroy
    public void stop() {
        // shutdownNow drops scheduled starts that have not fired yet. shutdown lets async work
        // already submitted finish, but accepts no new work.
        timer.shutdownNow();
        asyncExecutor.shutdown();
    }

    // -- releases and templates

    public Release startRelease(String releaseId, User user) {
        return startRelease(releaseId, user, false);
    }

    public Release startRelease(String releaseId, User user, boolean releaseStartedImmediatelyAfterBeingCreated) {
        // The release is loaded inside the lock and handed to ExecutionService.start.
        return withRelease(releaseId, release -> executionService.start(release, user, releaseStartedImmediatelyAfterBeingCreated, false));
    }

    public Release abortRelease(String releaseId, String abortComment) {
        // Only the lock is taken. ExecutionService is given the id and finds the release itself.
        return locked(releaseId, () -> executionService.abort(releaseId, abortComment, false));
    }

    public Release resumeRelease(String releaseId) {
        return locked(releaseId, () -> executionService.resume(releaseId));
    }

    /**
     * The release starts over from the phase, with its tasks as they were when the phase first started, and waits
     * paused.
     */
    public void restartPhases(String releaseId, String phaseId) {
        withRelease(releaseId, release -> {
            // Each task is reset from the backup TaskBackup holds for its id. The resulting
            // Changes are then applied as the system user.
            Changes changes = release.restartPhases(phaseId, task -> taskBackup.getBackup(task.getId()));
            changeExecutionService.applyChanges(changes, User.SYSTEM);
            return release;
        });
    }

    public Release updateTemplate(String templateId, Release release) {
        // Template ids share the lock map with release ids, so changes to one template are
        // serialised too.
        return locked(templateId, () -> releaseService.updateTemplate(templateId, release));
    }

    public void deleteTemplate(String templateId) {
        locked(templateId, () -> {
            releaseService.deleteTemplate(templateId);
            return null;
        });
    }

    // -- tasks

    public void markTaskAsDone(TaskStatus targetStatus, String taskId, String comment, User user) {
        withTask(taskId, (release, task) -> executionService.markTaskAsDone(release, targetStatus, taskId, comment, user));
    }

    public void markTaskAsDoneAsync(TaskStatus targetStatus, String taskId, String comment, User user) {
        // The caller returns before the task is marked. A failure is only logged, by async.
        async(() -> markTaskAsDone(targetStatus, taskId, comment, user));
    }

    /**
     * Completes or skips a task for the given run of it, with what its script changed.
     */
    public void markTaskAsDone(String taskId, String executionId, TaskStatus targetStatus, String comment, ScriptTaskResults results) {
        // A null results becomes Optional.empty(). The change is made as the system user for the
        // given run.
        withTask(taskId, (release, task) -> executionService.markTaskAsDone(release, targetStatus, taskId, comment, Optional.empty(),
                Optional.ofNullable(results), User.SYSTEM, executionId));
    }

    public void failTask(String taskId, String comment, User user, Option<String> executionId) {
        // Converts Scala's Option to Java's Optional: Some("e1") becomes Optional.of("e1"), and
        // None becomes empty.
        withTask(taskId, (release, task) -> executionService.fail(task, comment, Optional.empty(), user,
                executionId.isDefined() ? Optional.of(executionId.get()) : Optional.empty()));
    }

    public void failTaskAsync(String taskId, String comment, User user, Option<String> executionId) {
        async(() -> failTask(taskId, comment, user, executionId));
    }

    /**
     * Fails a task for the given run of it, with what its script changed.
     */
    public void failTask(String taskId, String executionId, String comment, ScriptTaskResults results) {
        // executionId must not be null here, because Optional.of throws NullPointerException on
        // null.
        withTask(taskId, (release, task) -> executionService.fail(task, comment, Optional.ofNullable(results), User.SYSTEM, Optional.of(executionId)));
    }

    public void retryTask(String taskId, String comment) {
        withTask(taskId, (release, task) -> executionService.retry(task, comment));
    }

    public void abortTask(String taskId, String comment) {
        withTask(taskId, (release, task) -> executionService.abortTask(task, comment));
    }

    public void reopenTask(String taskId, String comment) {
        withTask(taskId, (release, task) -> executionService.reopenTask(task, comment));
    }

    public void startPendingTask(String taskId, String comment, User user) {
        withTask(taskId, (release, task) -> executionService.startPendingTask(taskId, release, comment, user));
    }

    public Task startWithInput(String taskId, List<Variable> variables) {
        // Locks the release that holds the task without loading it; ExecutionService looks the
        // task up by id.
        return locked(Ids.releaseIdFrom(taskId), () -> executionService.startWithInput(taskId, variables));
    }

    public void queueTask(String taskId, TaskStatus targetStatus, String executionId) {
        withTask(taskId, (release, task) -> executionService.queueTask(OptionallyDecoratedReleaseSupplier.ofDecoratedRelease(release), taskId, targetStatus, executionId));
    }

    public void resumeQueuedTask(String taskId) {
        // The run id is the one currently stored on the task, not one passed in by the caller.
        withTask(taskId, (release, task) -> executionService.resumeQueuedTask(taskId, release, task.getExecutionId()));
    }

    public void addCommentToTask(String taskId, String comment) {
        withTask(taskId, (release, task) -> commentService.create(task, comment, User.AUTHENTICATED_USER, false));
    }

    public void updateVariable(String variableId, Variable variable) {
        withRelease(Ids.releaseIdFrom(variableId), release -> {
            // Every variable whose id equals variableId is replaced. For example, [A, B] with B's
            // id becomes [A, variable]. If nothing matches, the release is stored unchanged.
            release.getVariables().replaceAll(existing -> existing.getId().equals(variableId) ? variable : existing);
            releaseService.update(release);
            return release;
        });
    }

    /**
     * Takes the task's properties from the given task, all of them or, when the state is kept, all but those of its
     * run.
     */
    public void updateTask(String taskId, Task task, Set<TaskUpdateDirective> directives, boolean keepState) {
        withTask(taskId, (release, stored) -> {
            // Walks the stored task's own descriptors and reads each value from the given task
            // through them. The given task must therefore have the stored type's properties. With
            // keepState true, for example, title is copied but status stays as stored.
            for (PropertyDescriptor pd : stored.getType().getDescriptor().getPropertyDescriptors()) {
                if (!(keepState && TASK_STATE.contains(pd.getName()))) {
                    pd.set(stored, pd.get(task));
                }
            }
            logger.debug("Updated task {} with {}", taskId, directives);
            // The whole release is stored, which saves the changed task with it.
            releaseService.update(release);
        });
    }

    /**
     * Starts the task at the given date, if it is still pending for that date then.
     */
    public void schedulePendingTask(String taskId, Date startDate) {
        // Past dates are clamped to zero, so they start at once. A date 5 seconds ago gives 0, and
        // a date 2 minutes ahead gives 120000 ms.
        long delay = Math.max(0, startDate.getTime() - System.currentTimeMillis());
        timer.schedule(() -> async(() -> withTask(taskId, (release, task) -> {
            // Checked again when the timer fires. A task started meanwhile is no longer PENDING. A
            // task moved to another date fails the equals test, so this earlier timer does nothing
            // and only the timer for the new date acts.
            if (task.getStatus() == TaskStatus.PENDING && startDate.equals(task.getScheduledStartDate())) {
                executionService.startPendingTask(taskId, release, null, User.SYSTEM);
            }
        })), delay, TimeUnit.MILLISECONDS);
    }

    // -- what script runs hand back

    public void finishScriptTask(String taskId, String executionId, String log, Optional<String> logArtifactId, Optional<BaseScriptTaskResults> results) {
        withTask(taskId, (release, task) -> executionService.finishScriptTask(release, taskId, log, executionId, logArtifactId, results));
    }

    public void finishCustomScriptTask(String taskId, String executionId, String log, Optional<String> logArtifactId, Optional<BaseScriptTaskResults> results) {
        withTask(taskId, (release, task) -> executionService.finishCustomScriptTask(release, taskId, log, executionId, logArtifactId, results));
    }

    public void scriptFailed(String taskId, String executionId, String log, Optional<String> logArtifactId, Optional<BaseScriptTaskResults> results) {
        // The failure is recorded with User.LOG_OUTPUT as its actor.
        withTask(taskId, (release, task) -> executionService.scriptFailed(task, log, executionId, logArtifactId, results, User.LOG_OUTPUT));
    }

    public void saveCustomScriptResults(String taskId, CustomScriptTaskResults results, String executionId) {
        withTask(taskId, (release, task) -> executionService.saveCustomScriptResults(release, taskId, results, executionId));
    }

    public void taskPreconditionValidated(String taskId, String executionId) {
        withTask(taskId, (release, task) -> executionService.taskPreconditionValidated(taskId, release, executionId));
    }

    public void skipTaskDueToPreconditionCheck(String taskId, String executionId, String log) {
        withTask(taskId, (release, task) -> executionService.skipTaskDueToPreconditionCheck(release, taskId, executionId, log));
    }

    public void postponeUntilEnvironmentsAreReserved(String taskId, Date postponeUntil, String comment, String executionId) {
        // Only the lock is taken; ExecutionService finds the task by id.
        locked(Ids.releaseIdFrom(taskId), () -> {
            executionService.postponeUntilEnvironmentsAreReserved(taskId, postponeUntil, comment, executionId);
            return null;
        });
    }

    // -- the lock

    private <T> T locked(String releaseId, Supplier<T> work) {
        // ConcurrentHashMap.computeIfAbsent is atomic, so two threads asking for a new id at once
        // get the same lock.
        ReentrantLock lock = locks.computeIfAbsent(releaseId, id -> new ReentrantLock());
        lock.lock();
        try {
            return work.get();
        } finally {
            lock.unlock();
        }
    }

    private Release withRelease(String releaseId, Function<Release, Release> work) {
        // The release is read after the lock is taken. Work run through this service therefore
        // sees the release as last stored, and no other locked work changes it meanwhile.
        return locked(releaseId, () -> work.apply(releaseService.findById(releaseId)));
    }

    private void withTask(String taskId, TaskWork work) {
        withRelease(Ids.releaseIdFrom(taskId), release -> {
            // The task comes from the loaded release, so changes to it are stored when the release
            // is.
            work.run(release, release.getTask(taskId));
            return release;
        });
    }

    private void async(Runnable work) {
        // No caller waits on this work, so a RuntimeException is logged here. Otherwise it would
        // be lost.
        asyncExecutor.execute(() -> {
            try {
                work.run();
            } catch (RuntimeException e) {
                logger.error("Asynchronous release action failed", e);
            }
        });
    }

    private interface TaskWork {
        void run(Release release, Task task);
    }
}
