/*
 * Drives the execution lifecycle of releases and their tasks: starting, aborting and resuming
 * releases, and starting, finishing, failing, retrying, skipping and queueing tasks. Most
 * operations decorate a Release with blackout, global and folder variable, and server URL
 * metadata, ask the domain object for a Changes set, and pass it to
 * processChangesAndPublishOperations. That method runs interceptors, backs up tasks, persists the
 * changes, runs post-actions through the visitor methods here, publishes events, completes
 * dependent gates and applies any queue results in a second round. Task execution is dispatched by
 * concrete task class to a registered TaskExecutor, while precondition, facet-check and
 * failure-handler scripts go to the script service registered under "jython". Messages carrying an
 * execution id are ignored once the task no longer runs that execution, so duplicate or stale
 * deliveries change nothing.
 */
package com.torrotro.xlrelease.service;

import com.codahale.metrics.annotation.Timed;
import com.google.common.annotations.VisibleForTesting;
import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plumbing.scheduler.FutureTaskAdapter;
import com.torrotro.deployit.plumbing.scheduler.Scheduler;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.api.internal.InternalMetadataDecoratorService;
import com.torrotro.xlrelease.api.internal.ReleaseGlobalAndFolderVariablesDecorator;
import com.torrotro.xlrelease.api.internal.ReleaseServerUrlDecorator;
import com.torrotro.xlrelease.config.XlrConfig;
import com.torrotro.xlrelease.domain.BaseScriptTask;
import com.torrotro.xlrelease.domain.Changes;
import com.torrotro.xlrelease.domain.CustomScriptTask;
import com.torrotro.xlrelease.domain.PlanItem;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.blackout.BlackoutMetadata;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.domain.status.TaskStatus;
import com.torrotro.xlrelease.domain.tasks.TaskExecutor;
import com.torrotro.xlrelease.domain.utils.ReleaseCloneHelper;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.events.XLReleaseOperations;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.ReleaseRepository;
import com.torrotro.xlrelease.repository.TaskRepository;
import com.torrotro.xlrelease.script.DefaultScriptService.BaseScriptTaskResults;
import com.torrotro.xlrelease.script.DefaultScriptService.CustomScriptTaskResults;
import com.torrotro.xlrelease.script.ExecuteRecoverCallback;
import com.torrotro.xlrelease.script.ScriptLifeCycle;
import com.torrotro.xlrelease.script.ScriptService;
import com.torrotro.xlrelease.script.TaskSoftReference;
import com.torrotro.xlrelease.user.User;
import com.torrotro.xlrelease.utils.OptionallyDecoratedReleaseSupplier;
import com.torrotro.xlrelease.utils.SensitiveValueScrubber;
import com.torrotro.xlrelease.variable.VariableHelper;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import scala.Option;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkState;
import static com.torrotro.xlrelease.domain.FailureReasons.ABORT_SCRIPT_TASK_ABORTED;
import static com.torrotro.xlrelease.domain.FailureReasons.GATE_TASK_DEPENDS_ON_AN_ABORTED_RELEASE;
import static com.torrotro.xlrelease.domain.FailureReasons.SCRIPT_TASK_ABORTED;
import static com.torrotro.xlrelease.domain.FailureReasons.SCRIPT_TASK_FAILED;
import static com.torrotro.xlrelease.domain.status.TaskStatus.ABORT_SCRIPT_QUEUED;
import static com.torrotro.xlrelease.domain.status.TaskStatus.COMPLETED;
import static com.torrotro.xlrelease.domain.status.TaskStatus.FAILURE_HANDLER_QUEUED;
import static com.torrotro.xlrelease.domain.status.TaskStatus.QUEUED;
import static com.torrotro.xlrelease.domain.status.TaskStatus.SKIPPED;
import static com.torrotro.xlrelease.repository.query.ResolveOptions.MINIMAL;
import static com.torrotro.xlrelease.user.User.AUTHENTICATED_USER;
import static com.torrotro.xlrelease.user.User.LOG_OUTPUT;
import static com.torrotro.xlrelease.user.User.SYSTEM;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static java.util.Optional.empty;
import static java.util.stream.Collectors.toList;

@Service
public class ExecutionService implements ExecutionServiceVisitor, ExecuteRecoverCallback {

    private static final Logger logger = LoggerFactory.getLogger(ExecutionService.class);

    private ReleaseRepository releaseRepository;
    private TaskRepository taskRepository;
    private DependencyService dependencyService;
    private ScriptLifeCycle scriptLifeCycle;
    private TaskBackup taskBackup;
    private ReleaseActorService releaseActorService;
    private XLReleaseEventBus eventBus;
    private TeamService teamService;
    private ChangeExecutionService changeExecutionService;
    private ScriptResultsService scriptResultsService;
    private Scheduler scheduler;
    private PhaseService phaseService;

    /**
     * Script services keyed by the name each returns from engine(); the script-running methods
     * below look up the "jython" entry.
     */
    private Map<String, ScriptService> scriptServices = new HashMap<>();
    /**
     * Executors keyed by exact task class; doExecuteTask looks up task.getClass() directly, so a
     * subclass needs its own registration.
     */
    private Map<Class<? extends Task>, TaskExecutor<? extends Task>> taskExecutorsPerType = new HashMap<>();
    private InternalMetadataDecoratorService decoratorService;
    private ServerConfiguration serverConfiguration;
    /**
     * Volatile because prepareForShutdown may be called on a different thread from the one
     * handling queueTask messages; nothing in this class sets it back to false.
     */
    private volatile boolean preparingForShutdown = false;
    private ReleaseService releaseService;

    /**
     * Builds both lookup maps at construction: a duplicate executor for one task class throws and
     * stops startup, while two script services reporting the same engine name leave only the later
     * one in the map, as HashMap.put replaces.
     */
    @Autowired
    public ExecutionService(ReleaseRepository releaseRepository,
                            TaskRepository taskRepository,
                            DependencyService dependencyService,
                            ScriptLifeCycle scriptLifeCycle,
                            TaskBackup taskBackup,
                            ReleaseActorService releaseActorService,
                            XLReleaseEventBus eventBus,
                            List<? extends TaskExecutor<? extends Task>> taskExecutors,
                            Collection<? extends ScriptService> scriptServices,
                            InternalMetadataDecoratorService decoratorService,
                            TeamService teamService,
                            ChangeExecutionService changeExecutionService,
                            ServerConfiguration serverConfiguration,
                            ScriptResultsService scriptResultsService,
                            Scheduler scheduler,
                            PhaseService phaseService,
                            ReleaseService releaseService) {
        this.releaseRepository = releaseRepository;
        this.taskRepository = taskRepository;
        this.dependencyService = dependencyService;
        this.scriptLifeCycle = scriptLifeCycle;
        this.taskBackup = taskBackup;
        this.releaseActorService = releaseActorService;
        this.eventBus = eventBus;
        this.decoratorService = decoratorService;
        this.teamService = teamService;
        this.changeExecutionService = changeExecutionService;
        this.serverConfiguration = serverConfiguration;
        this.scriptResultsService = scriptResultsService;
        this.scheduler = scheduler;
        this.phaseService = phaseService;
        this.releaseService = releaseService;
        setTaskExecutors(taskExecutors);
        scriptServices.forEach(scriptService -> this.scriptServices.put(scriptService.engine(), scriptService));
    }

    /**
     * Fails fast on a second executor for a task class, naming both executors in the message,
     * instead of letting one silently replace the other.
     */
    private void setTaskExecutors(List<? extends TaskExecutor<? extends Task>> taskExecutors) {
        taskExecutors.forEach(executor -> {
            Class<? extends Task> taskType = executor.getTaskClass();
            if (taskExecutorsPerType.containsKey(taskType)) {
                throw new IllegalStateException(String.format("Two executors are registered for the same task type %s: %s and %s",
                        taskType, taskExecutorsPerType.get(taskType), executor));
            }
            taskExecutorsPerType.put(taskType, executor);
        });
    }

    /**
     * Unlike the overload below, has no guard against a release that has already been started.
     */
    @Timed
    public Release start(Release release, User user) {
        decorateWithMetadata(release);
        Changes changes = release.start();
        processChangesAndPublishOperations(changes, user);
        return release;
    }

    /**
     * Returns the release unchanged if it has already started, so a redelivered start message has
     * no effect; bulk starts use a separate domain entry point that ignores the immediate-start
     * flag.
     */
    @Timed
    public Release start(Release release, User user, boolean releaseStartedImmediatelyAfterBeingCreated, boolean isPartOfBulkOperation) {
        if (release.hasBeenStarted()) {
            logger.info("Will not start release, because it is already started, probably due to duplicate message delivery {}", release.getId());
            return release;
        }
        decorateWithMetadata(release);
        Changes changes;
        if (isPartOfBulkOperation) {
            changes = release.startAsPartOfBulkOperation();
        } else {
            changes = release.start(releaseStartedImmediatelyAfterBeingCreated);
        }
        processChangesAndPublishOperations(changes, user);
        return release;
    }

    /**
     * Refuses to abort while automated tasks are running or once the release is completed. Teams
     * are loaded before the domain abort. This path only applies changes, so it takes no task
     * backup and runs no post-actions, and it fails, rather than completes, gates that depend on
     * the items it updated.
     */
    @Timed
    public Release abort(String releaseId, String abortComment, boolean isPartOfBulkOperation) {
        Release release = releaseRepository.findById(releaseId);
        checkState(release.hasNoAutomatedTaskRunning(), "The release %s could not be aborted because it has automated tasks that are in progress.", release.getTitle());
        checkState(release.getStatus() != ReleaseStatus.COMPLETED, "You can not abort completed release.", release.getTitle());
        teamService.decorateWithStoredTeams(release);
        decorateWithMetadata(release);
        Changes changes;
        if (isPartOfBulkOperation) {
            changes = release.abortAsPartOfBulkOperation(abortComment);
        } else {
            changes = release.abort(abortComment);
        }
        publishBeforeEvents(changes);
        applyChanges(changes, User.AUTHENTICATED_USER);
        publishAfterEvents(changes);
        // Runs after the after-events so gates waiting on this release receive failure messages
        // only once the abort has been persisted.
        failDependentGates(changes, release.getTitle());

        return release;
    }

    /**
     * Only a paused release can be resumed; any other status fails the checkState with the title
     * and current status in the message.
     */
    @Timed
    public Release resume(String releaseId) {
        Release release = releaseRepository.findById(releaseId);
        checkState(release.isPaused(), "Only paused releases may be restarted. Release '%s' is %s.", release.getTitle(), release.getStatus());
        decorateWithMetadata(release);
        Changes changes = release.resume();
        processChangesAndPublishOperations(changes, User.AUTHENTICATED_USER);
        return release;
    }

    /**
     * Metadata, including blackout periods, is attached only when the system starts the task, so a
     * start requested by any other user is not held back by blackout metadata.
     */
    @Timed
    public void startPendingTask(String taskId, Release release, String comment, User user) {
        final boolean shouldConsiderBlackoutPeriods = SYSTEM.equals(user);
        if (shouldConsiderBlackoutPeriods) {
            decorateWithMetadata(release);
        }
        Changes changes = release.startPendingTask(taskId);
        // The comment is recorded against the task in the same Changes set, so it is persisted and
        // published together with the start.
        changes.addComment(release.getTask(taskId), comment);
        processChangesAndPublishOperations(changes, user);
    }

    /**
     * Each post-action accepts this service as a visitor and returns a PostActionResult; callers
     * later let each result add to a second Changes set, which is how QueueTaskResult moves
     * rejected tasks into a queued status.
     */
    @VisibleForTesting
    List<PostActionResult> executePostActions(final Changes changes) {
        return changes.getPostActions().stream()
                .map(action -> action.accept(this))
                .collect(toList());
    }

    /**
     * Interceptors run before anything is persisted, so they see the operations while the stored
     * state is still the old one.
     */
    private void publishBeforeEvents(final Changes changes) {
        XLReleaseOperations.runActionInterceptors(changes.getOperations(), eventBus);
    }

    /**
     * Events go out only after the changes have been applied.
     */
    private void publishAfterEvents(final Changes changes) {
        XLReleaseOperations.publishEvents(changes.getOperations(), eventBus);
    }

    /**
     * Acts only if the task is still running this execution. Script results are resolved first; a
     * task still waiting for its signal stays in progress with just those results saved, a
     * finished abort script fails the task, and any other case completes it with the output
     * attached as a log.
     */
    @Timed
    public void finishCustomScriptTask(Release release,
                                       String taskId,
                                       String comment,
                                       String executionId,
                                       Optional<String> logArtifactId,
                                       Optional<BaseScriptTaskResults> scriptResults) {
        CustomScriptTask task = (CustomScriptTask) release.getTask(taskId);
        Changes changes = new Changes();
        if (task.isStillExecutingScript(executionId)) {
            scriptResults.ifPresent(s -> changes.addAll(scriptResultsService.resolveScriptTaskResults(task, s)));
            if (task.isWaitingForSignal()) {
                logger.info("Will not complete task: '{}', staying in progress until task condition is met.", taskId);
                processChangesAndPublishOperations(changes, LOG_OUTPUT);
            } else if (task.isAbortScriptInProgress()) {
                // The abort-script case ends in failure, not completion; fromAbort is false here
                // because the abort script itself has run to its end.
                fail(changes, task, "Abort script finished.", logArtifactId, empty(), SYSTEM, false);
            } else {
                markTaskAsDone(changes, release, COMPLETED, taskId, comment, logArtifactId, empty(), LOG_OUTPUT);
            }
        } else {
            logger.debug("Will not complete task: '{}', it has been aborted.", taskId);
        }
    }

    /**
     * Same stale-execution guard as the custom-script variant, but with no signal or abort-script
     * branch: a matching execution always completes the task.
     */
    @Timed
    public void finishScriptTask(Release release, String taskId, String comment, String executionId, Optional<String> logArtifactId, Optional<BaseScriptTaskResults> scriptResults) {
        Task task = release.getTask(taskId);
        Changes changes = new Changes();
        if (task.isStillExecutingScript(executionId)) {
            scriptResults.ifPresent(sr -> changes.addAll(scriptResultsService.resolveScriptTaskResults(task, sr)));
            markTaskAsDone(changes, release, COMPLETED, taskId, comment, logArtifactId, empty(), LOG_OUTPUT);
        } else {
            logger.debug("Will not complete task: '{}', executionId does not match, it has been aborted.", taskId);
        }
    }


    /**
     * Shared end point of the completion paths. With the LOG_OUTPUT user the comment text is
     * treated as script output and stored as a linked log or an attachment; any other user gets a
     * plain comment. Statuses that are done in advance are set on the task alone, while others go
     * through the release, which can advance the flow.
     */
    private void markTaskAsDone(Changes changes, Release release, TaskStatus targetStatus, String taskId, String addedComment, Optional<String> logArtifactId, Optional<BaseScriptTaskResults> scriptResults, User user) {
        decorateWithMetadata(release);
        Task task = release.getTask(taskId);
        scriptResults.ifPresent(baseScriptTaskResults -> changes.addAll(scriptResultsService.resolveScriptTaskResults(task, baseScriptTaskResults)));
        if (LOG_OUTPUT.equals(user)) {
            attachScriptOutput(changes, task, addedComment, logArtifactId);
        } else {
            changes.addComment(task, addedComment);
        }

        if (targetStatus.isDoneInAdvance()) {
            changes.addAll(task.markAsDone(taskId, targetStatus));
        } else {
            changes.addAll(release.markTaskAsDone(taskId, targetStatus));
        }
        processChangesAndPublishOperations(changes, user);
    }


    /**
     * Returns true in both branches; a message whose execution id no longer matches is logged as a
     * duplicate and leaves the task untouched.
     */
    @Timed
    public boolean markTaskAsDone(Release release, TaskStatus targetStatus, String taskId, String addedComment, Optional<String> logArtifactId, Optional<BaseScriptTaskResults> scriptResults, User user, String executionId) {
        Task task = release.getTask(taskId);
        if (task.isStillExecutingScript(executionId)) {
            this.markTaskAsDone(release, targetStatus, taskId, addedComment, logArtifactId, scriptResults, user);
        } else {
            logger.info("Skipping duplicate message MarkTaskAsDone for {}", taskId);
        }
        return true;
    }


    /**
     * Starts with an empty Changes set, so only the changes made in the shared method are
     * persisted.
     */
    @Timed
    public void markTaskAsDone(Release release, TaskStatus targetStatus, String taskId, String addedComment, Optional<String> logArtifactId, Optional<BaseScriptTaskResults> scriptResults, User user) {
        markTaskAsDone(new Changes(), release, targetStatus, taskId, addedComment, logArtifactId, scriptResults, user);
    }

    /**
     * Skips the task with the precondition's execution log as its output, but only while the given
     * execution is still current.
     */
    @Timed
    public void skipTaskDueToPreconditionCheck(final Release release, final String taskId, final String executionId, final String executionLog) {
        final Task task = release.getTask(taskId);
        if (task.isStillExecutingScript(executionId)) {
            markTaskAsDone(release, SKIPPED, taskId, executionLog, User.LOG_OUTPUT);
        } else {
            logger.info("Will not skip task due to precondition check because executionId does not match: {}", taskId);
        }
    }

    /**
     * Completes a task without a log artifact or script results.
     */
    @Timed
    public void markTaskAsDone(Release release, TaskStatus targetStatus, String taskId, String addedComment, User user) {
        markTaskAsDone(release, targetStatus, taskId, addedComment, empty(), empty(), user);
    }

    /**
     * A stale execution does not fail the task, but its failure message is still kept as script
     * output on the task, so the log is not lost.
     */
    @Timed
    public void scriptFailed(Task task, String scriptFailMessage, String scriptExecutionId, Optional<String> logArtifactId, Optional<BaseScriptTaskResults> scriptResults, User user) {
        Changes changes = new Changes();
        if (task.isStillExecutingScript(scriptExecutionId)) {
            scriptResults.ifPresent(s -> changes.addAll(scriptResultsService.resolveScriptTaskResults(task, s)));
            // The message is wrapped in the script-failure reason before being recorded.
            fail(changes, task, SCRIPT_TASK_FAILED.format(scriptFailMessage), logArtifactId, empty(), user, false);
        } else {
            logger.debug("Will not fail task: '{}', it has been aborted, task status is {} and task executionId is {} and expected executionId is {}",
                    task.getId(), task.getStatus(), task.getExecutionId(), scriptExecutionId);
            attachScriptOutput(changes, task, scriptFailMessage, logArtifactId);
            processChangesAndPublishOperations(changes, User.LOG_OUTPUT);
        }
    }

    /**
     * With no execution id the duplicate check is skipped and the task is failed unconditionally.
     */
    @Timed
    public void fail(Task task, String addedComment, Optional<BaseScriptTaskResults> baseScriptTaskResults, User user, Optional<String> executionId) {
        if (executionId.isPresent() && !task.isStillExecutingScript(executionId.get())) {
            logger.info("Skipping duplicate FailTask message");
            return;
        }
        fail(new Changes(), task, addedComment, empty(), baseScriptTaskResults, user, false);
    }

    /**
     * Fails a task with no log artifact, no script results and no execution-id check.
     */
    @Timed
    public void fail(Task task, String addedComment, User user) {
        fail(new Changes(), task, addedComment, empty(), empty(), user, false);
    }

    /**
     * Central failure path. Script results are resolved into the same Changes set, the release
     * fails the task, and the changes go through interceptors, persistence, post-actions and
     * events. If the failure aborted a release that aborts on failure, dependent gates are failed;
     * queue results from the post-actions are then applied in a second round.
     */
    private void fail(Changes changes, Task task, String addedComment, Optional<String> logArtifactId,
                      Optional<BaseScriptTaskResults> baseScriptTaskResults, User user, boolean fromAbort) {
        final Release release = task.getRelease();

        baseScriptTaskResults.ifPresent(s -> changes.addAll(scriptResultsService.resolveScriptTaskResults(task, s)));
        if (LOG_OUTPUT.equals(user)) {
            // For script output the failure comment passed to the release is empty and the text is
            // stored as a log or attachment instead, so the message is kept once rather than
            // twice.
            changes.addAll(release.failTask(task.getId(), "", fromAbort));
            attachScriptOutput(changes, task, addedComment, logArtifactId);
        } else {
            changes.addAll(release.failTask(task.getId(), addedComment, user, fromAbort));
        }

        publishBeforeEvents(changes);
        List<PostActionResult> queuedTasks = processChanges(changes, user);
        publishAfterEvents(changes);

        // Both conditions are checked after persistence, so only a failure that actually aborted
        // the release fails the gates.
        if (release.isAbortOnFailure() && release.isAborted()) {
            failDependentGates(changes, release.getTitle());
        }

        // A fresh Changes set is used so that queue transitions are persisted and published as
        // their own round of operations.
        Changes queueChanges = new Changes();
        queuedTasks.forEach(q -> q.handle(queueChanges));
        publishBeforeEvents(queueChanges);
        processChanges(queueChanges, user);
        publishAfterEvents(queueChanges);

    }

    /**
     * Retry is recorded as the authenticated user, whatever caller triggered it.
     */
    @Timed
    public void retry(Task task, String addedComment) {
        Release release = task.getRelease();
        decorateWithMetadata(release);
        Changes changes = release.retryTask(task.getId());
        changes.addComment(task, addedComment);
        processChangesAndPublishOperations(changes, User.AUTHENTICATED_USER);
    }

    /**
     * Saves the supplied input values to the task before starting it, so the release sees the
     * updated variables when the start is applied.
     */
    @Timed
    public Task startWithInput(String taskId, List<Variable> variables) {
        Task task = taskRepository.findById(taskId);
        Task updated = updateVariables(variables, task);

        Release release = updated.getRelease();
        decorateWithMetadata(release);
        processChangesAndPublishOperations(release.startWithInput(taskId), User.AUTHENTICATED_USER);

        return task;
    }

    /**
     * During shutdown the task really is queued on the undecorated release, so it can be resumed
     * later. Otherwise the message is treated as a request to run again now and the queued task is
     * resumed at once on the decorated release. In both branches a stale execution id makes the
     * message a logged no-op.
     */
    @Timed
    public void queueTask(OptionallyDecoratedReleaseSupplier releaseSupplier, String taskId, TaskStatus targetStatus, String executionId) {
        if (preparingForShutdown) {
            final Release nonDecoratedRelease = releaseSupplier.getNonDecorated();
            Task task = nonDecoratedRelease.getTask(taskId);
            if (task.isStillExecutingScript(executionId)) {
                Changes changes = nonDecoratedRelease.queueTask(taskId, targetStatus);
                processChangesAndPublishOperations(changes, AUTHENTICATED_USER);
            } else {
                logger.info("Skipping duplicate QueueTask message {}", taskId);
            }
        } else {
            final Release decoratedRelease = releaseSupplier.getDecorated();
            Task task = decoratedRelease.getTask(taskId);
            if (task.isStillExecutingScript(executionId)) {
                logger.info("Ignoring QueueTask because we are not shutting down {}", taskId);
                resumeQueuedTask(taskId, decoratedRelease, executionId);
            } else {
                logger.info("Skipping duplicate QueueTask message {}", taskId);
            }
        }
    }

    /**
     * Only variables the task already declares are changed: with inputs a and b on the task and
     * values given for b and c, b takes the new value, a keeps its own and c is ignored.
     */
    private Task updateVariables(List<Variable> variables, Task task) {
        Map<String, Variable> inputVariablesByKey = VariableHelper.indexByKey(variables);

        task.getInputVariables().stream()
                .filter(variable -> inputVariablesByKey.containsKey(variable.getKey()))
                .forEach(variable -> variable.setUntypedValue(inputVariablesByKey.get(variable.getKey()).getValue()));

        return taskRepository.update(task);
    }

    /**
     * The running script is asked to stop before the task is failed. The reason text depends on
     * whether the abort script itself was in progress, and fromAbort is true so the release can
     * tell an abort from an ordinary failure.
     */
    @Timed
    public void abortTask(Task task, String addedComment) {
        scriptLifeCycle.tryAborting(task.getExecutionId());

        String comment = SCRIPT_TASK_ABORTED.format(addedComment);
        if (task.isAbortScriptInProgress()) {
            comment = ABORT_SCRIPT_TASK_ABORTED.format(addedComment);
        }

        fail(new Changes(), task, comment, empty(), empty(), User.AUTHENTICATED_USER, true);
    }

    /**
     * Like release abort, this only applies changes, without task backup, post-actions or gate
     * handling.
     */
    @Timed
    public void reopenTask(Task task, String addedComment) {
        Changes changes = task.reopen();
        changes.addComment(task, addedComment);

        publishBeforeEvents(changes);
        applyChanges(changes, User.AUTHENTICATED_USER);
        publishAfterEvents(changes);
    }

    /**
     * Gates that can now complete are not finished inline; each is sent as an asynchronous
     * completion by the system user with no comment.
     */
    private void completeDependentGates(Changes changes) {
        Collection<String> completableGateIds = dependencyService.getCompletableGateIds(toPlanItems(changes.getUpdatedItems()));
        for (String gateId : completableGateIds) {
            releaseActorService.markTaskAsDoneAsync(COMPLETED, gateId, null, User.SYSTEM);
        }
    }

    /**
     * Each failable gate gets an asynchronous failure whose reason names the aborted release by
     * title.
     */
    private void failDependentGates(Changes changes, String releaseTitle) {
        Collection<String> failableGateIds = dependencyService.getFailableGateIds(toPlanItems(changes.getUpdatedItems()));
        for (String gateId : failableGateIds) {
            releaseActorService.failTaskAsync(gateId, GATE_TASK_DEPENDS_ON_AN_ABORTED_RELEASE.format(releaseTitle), User.SYSTEM, Option.empty());
        }
    }

    /**
     * With a stored log artifact the task only links to it; otherwise the text is saved as a UTF-8
     * plain-text attachment named 'script_output_' followed by the current year, month, day, hour,
     * minute and second digits and '.log'.
     */
    private void attachScriptOutput(Changes changes, Task task, String addedComment, Optional<String> logArtifactId) {
        if (logArtifactId.isPresent()) {
            changes.linkScriptOutputLog(task, logArtifactId.get());
        } else {
            changes.addAttachment(task, addedComment.getBytes(UTF_8), new SimpleDateFormat("'script_output_'yyyyMMddHHmmss'.log'").format(new Date()), "text/plain");
        }
    }

    /**
     * Dependency lookups take plan items only, so any other updated configuration items are
     * filtered out.
     */
    private Set<PlanItem> toPlanItems(Set<ConfigurationItem> updatedItems) {
        return updatedItems.stream().filter(PlanItem.class::isInstance).map(PlanItem.class::cast).collect(Collectors.toSet());
    }

    private void applyChanges(final Changes changes, final User user) {
        changeExecutionService.applyChanges(changes, user);
    }

    /**
     * Reloads the task from the repository and executes it directly, with the same rejection and
     * error handling as executeTask.
     */
    @Timed
    public void resumeTask(String taskId) {
        executeTask(taskRepository.findById(taskId));
    }

    /**
     * A mismatched execution id leaves the queued task as it is; resumption is recorded as the
     * system user.
     */
    @Timed
    public void resumeQueuedTask(String taskId, Release release, String executionId) {
        if (release.getTask(taskId).isStillExecutingScript(executionId)) {
            Changes changes = release.resumeQueuedTask(taskId);
            processChangesAndPublishOperations(changes, User.SYSTEM);
        }
    }

    /**
     * Runs a clone of the task, so the executor does not share the instance held by the current
     * Changes. A full executor pool yields a QueueTaskResult, queued under the abort-script status
     * if that script was in progress; any other error fails the task asynchronously. Both the
     * success and error paths return NoOpResult.
     */
    @Timed
    public PostActionResult executeTaskOrQueue(Task task) {
        try {
            doExecuteTask(ReleaseCloneHelper.clone(task));
        } catch (RejectedExecutionException exception) {
            return new QueueTaskResult(task, task.isAbortScriptInProgress() ? ABORT_SCRIPT_QUEUED : QUEUED);
        } catch (Exception exception) {
            final String msg = String.format("Unable to schedule task execution. Reason: %s", exception.getMessage());
            releaseActorService.failTaskAsync(task.getId(), msg, User.SYSTEM, Option.empty());
        }

        return new NoOpResult();
    }

    /**
     * Runs the given instance without cloning, and on rejection queues it right away through
     * queueTask instead of returning a result to a caller.
     */
    @Timed
    public void executeTask(Task task) {
        try {
            doExecuteTask(task);
        } catch (RejectedExecutionException exception) {
            queueTask(OptionallyDecoratedReleaseSupplier.ofDecoratedRelease(task.getRelease()), task.getId(), task.isAbortScriptInProgress() ? ABORT_SCRIPT_QUEUED : QUEUED, task.getExecutionId());
        } catch (Exception exception) {
            final String msg = String.format("Unable to schedule task execution. Reason: %s", exception.getMessage());
            releaseActorService.failTaskAsync(task.getId(), msg, User.SYSTEM, Option.empty());
        }
    }

    /**
     * An unregistered task class fails the checkArgument with IllegalArgumentException, which both
     * callers catch as a general exception and turn into an asynchronous task failure.
     */
    private void doExecuteTask(Task task) {
        TaskExecutor<Task> taskExecutor = (TaskExecutor<Task>) taskExecutorsPerType.get(task.getClass());
        checkArgument(taskExecutor != null,
                "Cannot execute task because there is no executor defined for task type '%s'", task.getType().toString());

        final Release release = task.getRelease();
        final SensitiveValueScrubber scrubber = makeScrubber(release, task);
        // The executor receives a soft reference that can reload the task by id, along with the
        // scrubber built for this release.
        taskExecutor.executeWithSoftReference(
                new TaskSoftReference(task, makeTaskSupplier(task.getId())),
                scrubber
        );
    }

    /**
     * Derives the release id from the task id and looks the task up in a freshly loaded release
     * each time it is called; the cast to U is unchecked.
     */
    private <U extends Task> Supplier<U> makeTaskSupplier(String taskId) {
        return () -> (U) releaseService.findById(Ids.releaseIdFrom(taskId)).getTask(taskId);
    }

    /**
     * Scrubbing is enabled only when the release allows passwords in all fields; a null release
     * gets a disabled scrubber. Password variable values are decrypted in place. For script tasks
     * the variables are frozen into a throwaway Changes only to learn which variables the task
     * uses, and the scrubber is built from those plus the decrypted values.
     */
    private SensitiveValueScrubber makeScrubber(Release release, Task task) {
        final SensitiveValueScrubber scrubber;
        if (release != null && release.isAllowPasswordsInAllFields()) {
            Map<String, String> passwordVariables = release.getPasswordVariableValues();
            passwordVariables.forEach((key, value) -> {
                String decryptedValue = PasswordEncrypter.getInstance().ensureDecrypted(value);
                passwordVariables.put(key, decryptedValue);
            });
            final Changes changes = new Changes();
            if (task instanceof BaseScriptTask) {
                task.freezeVariablesInCustomFields(passwordVariables, passwordVariables, changes, true);
            }
            scrubber = new SensitiveValueScrubber(changes.getVariablesUsed(), passwordVariables);
        } else {
            scrubber = SensitiveValueScrubber.disabled();
        }
        return scrubber;
    }

    /**
     * The precondition check runs asynchronously and its result saves itself through the actor and
     * phase services when the future completes. Only a rejection thrown while scheduling queues
     * the task.
     */
    @Timed
    public PostActionResult executePrecondition(Task task) {
        try {
            this.scriptServices.get("jython")
                    .executePrecondition(new TaskSoftReference<>(ReleaseCloneHelper.clone(task), makeTaskSupplier(task.getId())))
                    .thenAccept(r -> r.save(releaseActorService, phaseService));
        } catch (RejectedExecutionException exception) {
            return new QueueTaskResult(task, QUEUED);
        } catch (Exception exception) {
            final String msg = String.format("Unable to schedule precondition check. Reason: %s", exception.getMessage());
            releaseActorService.failTaskAsync(task.getId(), msg, User.SYSTEM, Option.empty());
        }
        return new NoOpResult();
    }

    /**
     * Same shape as the precondition check, for facet checks: rejection while scheduling queues
     * the task, other scheduling errors fail it asynchronously.
     */
    @Timed
    public PostActionResult executeFacetCheck(Task task) {
        try {
            this.scriptServices.get("jython")
                    .executeFacetCheck(new TaskSoftReference<>(ReleaseCloneHelper.clone(task), makeTaskSupplier(task.getId())))
                    .thenAccept(r -> r.save(releaseActorService, phaseService));
        } catch (RejectedExecutionException exception) {
            return new QueueTaskResult(task, QUEUED);
        } catch (Exception exception) {
            final String msg = String.format("Unable to schedule facet check. Reason: %s", exception.getMessage());
            releaseActorService.failTaskAsync(task.getId(), msg, User.SYSTEM, Option.empty());
        }
        return new NoOpResult();
    }

    /**
     * The failure handler runs on a clone, with a timeout read from configuration in seconds.
     * Completion is handled in the callback: a timeout aborts the script and fails the task with a
     * message naming the timeout property, any other error fails the task, and a normal result
     * runs its own callback with recovery and fallback callbacks for the cloned task.
     */
    @Timed
    PostActionResult executeFailureHandler(final Task task) {
        final Task clonedTask = ReleaseCloneHelper.clone(task);
        final long timeout = XlrConfig.getInstance().timeoutSettings().failureHandlerTimeout().toSeconds();
        try {
            this.scriptServices.get("jython")
                    .executeFailureHandler(new TaskSoftReference<>(clonedTask, makeTaskSupplier(task.getId())))
                    .orTimeout(timeout, TimeUnit.SECONDS).whenComplete((taskResult, error) -> {
                // A rejection that arrives through the future is only logged; the task is neither
                // queued nor failed on this path.
                if (error instanceof RejectedExecutionException) {
                    logger.debug("Got RejectedExecutionException when trying to schedule failure handler of task {}, converting to NoOpResult", task.getId());
                } else if (error instanceof TimeoutException) {
                    logger.debug("Timeout happened when executing failure handler for {}", task.getId());
                    scriptLifeCycle.tryAborting(task.getExecutionId());
                    releaseActorService.failTaskAsync(task.getId(), String.format("Failure handler of task [%s] with script execution [%s] was terminated due to timeout of [%s] seconds. Consider increasing 'xl.timeouts.failureHandlerTimeout' property", task.getId(), task.getExecutionId(), timeout), User.SYSTEM, Option.empty());
                } else if (error != null) {
                    String message = String.format("Failure handler of task [%s] with script execution [%s] was terminated due to: [%s]", task.getId(), task.getExecutionId(), error.toString());
                    logger.debug(message);
                    releaseActorService.failTaskAsync(task.getId(), message, User.SYSTEM, Option.empty());
                } else {
                    Optional.of(taskResult).ifPresent(
                            result -> taskResult.executeCallback(releaseActorService, recoverCallback(clonedTask), fallbackCallback(clonedTask))
                    );
                }
            });

        } catch (RejectedExecutionException exception) {
            // A rejection thrown while scheduling puts the task into the failure-handler queued
            // status, separate from the ordinary queue.
            return new QueueTaskResult(task, FAILURE_HANDLER_QUEUED);
        } catch (Exception exception) {
            final String msg = String.format("Unable to schedule failure handler. Reason: %s", exception.getMessage());
            releaseActorService.failTaskAsync(task.getId(), msg, User.SYSTEM, Option.empty());
        }
        return new NoOpResult();
    }

    /**
     * The abort script is run by the executor registered for the task's class, through the same
     * queue-or-fail handling as any task execution.
     */
    @Timed
    PostActionResult executeAbortScript(final Task task) {
        checkArgument(task instanceof CustomScriptTask,
                "Cannot execute abort script because task is not an instance of CustomScriptTask", task.getType().toString());

        return executeTaskOrQueue(task);
    }

    /**
     * Clearing the execution id makes any later message for this execution be treated as stale.
     * Changes are processed even when the id did not match, in which case the set is empty.
     */
    @Timed
    public void taskPreconditionValidated(String taskId, Release release, String executionId) {
        decorateWithMetadata(release);
        Task task = release.getTask(taskId);
        Changes changes = new Changes();
        if (task.isStillExecutingScript(executionId)) {
            task.setExecutionId(null);
            changes.update(task);
            changes.addAll(release.taskPreconditionValidated(taskId));
        } else {
            logger.debug("Will not accept precondition validation results becaue executionId does not match.");
        }
        processChangesAndPublishOperations(changes, User.LOG_OUTPUT);
    }

    /**
     * The execution id is cleared before postponing, so later messages for the same execution are
     * ignored.
     */
    @Timed
    public void postponeUntilEnvironmentsAreReserved(String taskId, Date postponeUntil, String comment, String executionId) {
        Task task = taskRepository.findById(taskId);
        if (task.isStillExecutingScript(executionId)) {
            task.setExecutionId(null);
            Changes changes = task.postponeUntilEnvironmentsAreReserved(postponeUntil);
            changes.update(task);
            processChangesAndPublishOperations(changes, User.LOG_OUTPUT);
        } else {
            logger.info("Will not postpone task until environments are reserved, because execution id does not match: {}", taskId);
        }
    }

    /**
     * Gives post-actions visiting this service access to the release actor service.
     */
    @Override
    public ReleaseActorService exec() {
        return releaseActorService;
    }

    /**
     * Gives visiting post-actions the task repository.
     */
    @Override
    public TaskRepository taskRepo() {
        return taskRepository;
    }

    /**
     * Gives visiting post-actions the server configuration.
     */
    @Override
    public ServerConfiguration serverConfiguration() {
        return serverConfiguration;
    }

    /**
     * Fixed order: interceptors, backup and persistence with post-actions, events, then dependent
     * gate completion. Queue results from the post-actions are applied only after that, so the
     * first round's events are already out before tasks move to a queued status.
     */
    private void processChangesAndPublishOperations(Changes changes, User user) {
        publishBeforeEvents(changes);
        final List<PostActionResult> queuedTasks = processChanges(changes, user);
        publishAfterEvents(changes);
        completeDependentGates(changes);
        final Changes queueChanges = new Changes();
        queuedTasks.forEach(q -> q.handle(queueChanges));
        publishBeforeEvents(queueChanges);
        processChanges(queueChanges, user);
        publishAfterEvents(queueChanges);
    }

    /**
     * Tasks are backed up before the changes are applied, and post-actions run only after the
     * changes have been persisted.
     */
    private List<PostActionResult> processChanges(Changes changes, User user) {
        taskBackup.backupTasks(changes.getTasksToBackup());
        applyChanges(changes, user);
        return executePostActions(changes);
    }

    /**
     * Adds blackout periods, global and folder variables and the server URL to the release before
     * domain operations use it.
     */
    private void decorateWithMetadata(Release release) {
        decoratorService.decorate(release,
                asList(BlackoutMetadata.BLACKOUT(),
                        ReleaseGlobalAndFolderVariablesDecorator.GLOBAL_AND_FOLDER_VARIABLES(),
                        ReleaseServerUrlDecorator.SERVER_URL()
                ));
    }

    /**
     * One-way switch: from now on queueTask queues tasks instead of resuming them at once.
     */
    public void prepareForShutdown() {
        preparingForShutdown = true;
    }

    /**
     * Results are saved only while the execution id is current and is not registered with the
     * script life cycle; otherwise the message is a logged duplicate. A task that is no longer a
     * custom script task is logged and ignored.
     */
    public void saveCustomScriptResults(Release release, String taskId, CustomScriptTaskResults results, String executionId) {
        Task task = release.getTask(taskId);
        if (task instanceof CustomScriptTask) {
            CustomScriptTask customScriptTask = (CustomScriptTask) task;
            if (customScriptTask.isStillExecutingScript(executionId) && !scriptLifeCycle.isRegistered(executionId)) {
                Changes changes = scriptResultsService.resolveScriptTaskResults(customScriptTask, results);
                processChangesAndPublishOperations(changes, AUTHENTICATED_USER);
            } else {
                logger.info("Discarding duplicate SaveCustomScriptResults message because either executionId does not match or executionId is already registered {}", customScriptTask.getId());
            }
        } else {
            // the task has been replaced by one of another type
            logger.info("Discarding SaveCustomScriptResults message because task appeared to be not CustomScriptTask any more {}", task.getId());
        }
    }

    /**
     * The polling delay is the task's interval in seconds times 1000, so an interval of 5 gives
     * 5000 ms; without an interval the configured schedule duration is used. The current execution
     * id is preregistered with the script life cycle before the next run is scheduled, and a
     * rejection yields a queue result.
     */
    @Timed
    public PostActionResult executeNextCustomScriptPath(CustomScriptTask task) {
        String lastExecutionId = task.getExecutionId();
        long delay = task.getInterval() == null ? XlrConfig.getInstance().durations_customScriptTaskScheduleInterval().toMillis() : task.getInterval() * 1000;
        logger.trace("Scheduling next script path: {}", task.getNextScriptPath());
        try {
            scriptLifeCycle.preregister(lastExecutionId);
            scheduleNextCustomScriptTaskExecution(new TaskSoftReference(ReleaseCloneHelper.clone(task), makeTaskSupplier(task.getId())), delay);
        } catch (RejectedExecutionException ex) {
            return new QueueTaskResult(task, task.isAbortScriptInProgress() ? ABORT_SCRIPT_QUEUED : QUEUED);
        }

        return new NoOpResult();
    }

    /**
     * Schedules a single run after the delay. When it fires, the task is reloaded, and the script
     * runs only if the task is still a custom script task and its execution id has not changed
     * since the poll was scheduled. A rejection queues the task through the actor service and any
     * other error fails it asynchronously.
     */
    private void scheduleNextCustomScriptTaskExecution(TaskSoftReference<CustomScriptTask> taskRef, long delay) {
        scheduler.scheduleOnce(
                FutureTaskAdapter.ofCustomScriptTask(taskRef.getTaskId(), taskRef.isAbortScriptInProgress(), releaseActorService, taskRef.getExecutionId(), () -> {
                            final CustomScriptTask task = taskRef.get();
                            final String lastExecutionId = taskRef.getExecutionId();
                            logger.trace("Going to execute scheduled polling task {}", task.getId());
                            final CustomScriptTask currentTask;
                            try {
                                // Assigning the reloaded task to a CustomScriptTask variable
                                // throws ClassCastException when the task has been replaced by one
                                // of another type, which ends this run without action.
                                currentTask = taskRepository.findById(task.getId(), MINIMAL());
                            } catch (ClassCastException e) {
                                logger.warn("Task {} expected to be CustomScriptTask but appeared to be of another type, ignoring", task.getId(), e);
                                return null;
                            }
                            try {
                                // A null execution id from the previous poll skips the staleness
                                // check and runs the script.
                                if (lastExecutionId != null && !currentTask.isStillExecutingScript(lastExecutionId)) {
                                    logger.info("Not executing script of task {} as the execution ID has changed from the last polling from {} to {}. Probably the task was aborted and immediately retried.", currentTask, lastExecutionId, currentTask.getExecutionId());
                                    return null;
                                } else {
                                    doExecuteTask(task);
                                }
                            } catch (RejectedExecutionException e) {
                                releaseActorService.queueTask(task.getId(), task.isAbortScriptInProgress() ? ABORT_SCRIPT_QUEUED : QUEUED, task.getExecutionId());
                            } catch (Exception e) {
                                logger.warn("Exception happen when running scheduled polling task {}", task.getId(), e);
                                releaseActorService.failTaskAsync(task.getId(), String.format("Exception happen when running scheduled polling task: %s", e.getMessage()), User.SYSTEM, Option.empty());
                            }
                            // The return value only satisfies the callable's signature.
                            return null;
                        }
                ), delay, TimeUnit.MILLISECONDS);
    }

}
