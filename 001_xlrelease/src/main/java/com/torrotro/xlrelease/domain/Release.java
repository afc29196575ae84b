/*
 * Holds a release or a template as a tree of phases and nested tasks, along with variables, teams,
 * attachments and extensions, and runs its state machine. Each public transition first checks the
 * current status with checkState, which throws IllegalStateException. It then changes this object
 * and returns a Changes listing what to store, which status events to publish and which post
 * actions the caller must run: precondition, facet check, task, failure handler or abort script.
 * startNextPhase starts the first planned phase, and startNextTask walks a phase or group.
 * startTask, activate, run, checkFacetsOrExecute and execute move one task through its steps. When
 * a container finishes, the flow climbs back up to whatever holds it.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.xlrelease.domain.events.ReleaseStatusChangedEvent;
import com.torrotro.xlrelease.domain.status.PhaseStatus;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.domain.status.TaskStatus;
import com.torrotro.xlrelease.domain.variables.FolderVariables;
import com.torrotro.xlrelease.domain.variables.GlobalVariables;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.service.PostAction;
import com.torrotro.xlrelease.user.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import static com.google.common.base.Preconditions.checkState;

/**
 * A release, or a template when its status is TEMPLATE. Every state change of the release and of its phases and tasks
 * goes through here and comes back as Changes.
 */
public class Release extends PlanItem {

    /**
     * The same text as the name of the scriptUserPassword property.
     */
    public static final String SCRIPT_USER_PASSWORD_VARIABLE_MAPPING_KEY = "scriptUserPassword";

    @Property
    private ReleaseStatus status = ReleaseStatus.PLANNED;

    @Property(asContainment = true)
    private List<Phase> phases = new ArrayList<>();

    @Property(asContainment = true)
    private List<Variable> variables = new ArrayList<>();

    @Property
    private String scriptUsername;

    @Property(password = true)
    private String scriptUserPassword;

    @Property
    private Map<String, String> variableMapping = new HashMap<>();

    @Property
    private String originTemplateId;

    @Property
    private String rootReleaseId;

    @Property
    private String startedFromTaskId;

    @Property
    private boolean abortOnFailure;

    @Property
    private boolean allowPasswordsInAllFields;

    @Property
    private boolean disableNotifications;

    @Property
    private boolean allowConcurrentReleasesFromTrigger;

    @Property(defaultValue = "100")
    private int maxConcurrentReleases = 100;

    @Property
    private boolean tutorial;

    @Property
    private String calendarLinkToken;

    @Property
    private boolean calendarPublished;

    @Property
    private boolean autoStart;

    @Property
    private String abortComment;

    @Property
    private boolean archived;

    @Property(asContainment = true)
    private List<Attachment> attachments = new ArrayList<>();

    @Property(asContainment = true)
    private List<ReleaseExtension> extensions = new ArrayList<>();

    @Property(asContainment = true)
    private List<Team> teams = new ArrayList<>();

    @Property
    private String riskProfile;

    private GlobalVariables globalVariables;

    private FolderVariables folderVariables;

    @Override
    public Release getRelease() {
        return this;
    }

    /**
     * Sets the parent of every phase, task and nested item; called whenever a release is built from its parts.
     */
    public void linkChildren() {
        // setPhases calls this itself; code that builds or changes the phase list in any other way
        // has to call it before the tasks' parents are used.
        phases.forEach(phase -> phase.setRelease(this));
    }

    // -- properties

    public ReleaseStatus getStatus() {
        return status;
    }

    public void setStatus(ReleaseStatus status) {
        this.status = status;
    }

    public boolean isTemplate() {
        return status == ReleaseStatus.TEMPLATE;
    }

    public boolean hasBeenStarted() {
        return status.hasBeenStarted();
    }

    public boolean isPaused() {
        return status == ReleaseStatus.PAUSED;
    }

    public boolean isAborted() {
        return status == ReleaseStatus.ABORTED;
    }

    /**
     * A release that ended no longer takes part in a run of spawned releases.
     */
    public boolean isDefunct() {
        return status.isDone();
    }

    public List<Phase> getPhases() {
        return phases;
    }

    public void setPhases(List<Phase> phases) {
        this.phases = phases;
        // Keeps the parent links in step with the new list.
        linkChildren();
    }

    public List<Variable> getVariables() {
        return variables;
    }

    public void setVariables(List<Variable> variables) {
        // Unlike setPhases, does no linking.
        this.variables = variables;
    }

    public Map<String, Variable> getVariablesByKeys() {
        Map<String, Variable> byKeys = new LinkedHashMap<>();
        // A later variable with the same key replaces the earlier one's value but keeps the
        // earlier one's position in the map.
        variables.forEach(variable -> byKeys.put(variable.getKey(), variable));
        return byKeys;
    }

    /**
     * Values of the plain variables that have one, by "${key}"; with global and folder variables decorated onto the
     * release, these are in too, as "${global.key}" and "${folder.key}".
     */
    public Map<String, String> getAllStringVariableValues() {
        Map<String, String> values = new LinkedHashMap<>();
        List<Variable> decorated = new ArrayList<>();
        // Decorated variables are added first, so if a release variable has the same key, the
        // release value wins.
        if (globalVariables != null) {
            decorated.addAll(globalVariables.getVariables());
        }
        if (folderVariables != null) {
            decorated.addAll(folderVariables.getVariables());
        }
        // Password variables and variables without a value are left out; getValueAsString supplies
        // the text.
        decorated.stream()
                .filter(variable -> !variable.isPassword() && variable.getValue() != null)
                .forEach(variable -> values.put("${" + variable.getKey() + "}", variable.getValueAsString()));
        variables.stream()
                .filter(variable -> !variable.isPassword() && variable.getValue() != null)
                .forEach(variable -> values.put("${" + variable.getKey() + "}", variable.getValueAsString()));
        return values;
    }

    /**
     * Stored (encrypted) values of the password variables, by "${key}".
     */
    public Map<String, String> getPasswordVariableValues() {
        // Only the release's own variables are read, not the global or folder ones.
        Map<String, String> values = new HashMap<>();
        variables.stream()
                .filter(variable -> variable.isPassword() && !variable.isValueEmpty())
                .forEach(variable -> values.put("${" + variable.getKey() + "}", variable.getValueAsString()));
        return values;
    }

    public GlobalVariables getGlobalVariables() {
        // Returns a new empty GlobalVariables when none is set, so callers never get null; changes
        // to that new object are not kept on the release.
        return globalVariables != null ? globalVariables : new GlobalVariables();
    }

    public void setGlobalVariables(GlobalVariables globalVariables) {
        this.globalVariables = globalVariables;
    }

    public void setFolderVariables(FolderVariables folderVariables) {
        this.folderVariables = folderVariables;
    }

    /**
     * Gives a copy of this release the decorations that are not stored: variables from outside and metadata.
     */
    public void copyDecorationsTo(Release copy) {
        copy.globalVariables = globalVariables;
        copy.folderVariables = folderVariables;
        // Metadata is merged into the copy's map, and entries with equal keys are overwritten.
        copy.get$metadata().putAll(get$metadata());
    }

    public String findFolderId() {
        return Ids.findFolderId(getId());
    }

    public String getScriptUsername() {
        return scriptUsername;
    }

    public void setScriptUsername(String scriptUsername) {
        this.scriptUsername = scriptUsername;
    }

    public boolean hasScriptUsername() {
        return scriptUsername != null && !scriptUsername.isEmpty();
    }

    public String getScriptUserPassword() {
        return scriptUserPassword;
    }

    public void setScriptUserPassword(String scriptUserPassword) {
        this.scriptUserPassword = scriptUserPassword;
    }

    public Map<String, String> getVariableMapping() {
        return variableMapping;
    }

    public void setVariableMapping(Map<String, String> variableMapping) {
        this.variableMapping = variableMapping;
    }

    public String getOriginTemplateId() {
        return originTemplateId;
    }

    public void setOriginTemplateId(String originTemplateId) {
        this.originTemplateId = originTemplateId;
    }

    public String getRootReleaseId() {
        return rootReleaseId;
    }

    public void setRootReleaseId(String rootReleaseId) {
        this.rootReleaseId = rootReleaseId;
    }

    public String getStartedFromTaskId() {
        return startedFromTaskId;
    }

    public void setStartedFromTaskId(String startedFromTaskId) {
        this.startedFromTaskId = startedFromTaskId;
    }

    public boolean isAbortOnFailure() {
        return abortOnFailure;
    }

    public void setAbortOnFailure(boolean abortOnFailure) {
        this.abortOnFailure = abortOnFailure;
    }

    public boolean isAllowPasswordsInAllFields() {
        return allowPasswordsInAllFields;
    }

    public void setAllowPasswordsInAllFields(boolean allowPasswordsInAllFields) {
        this.allowPasswordsInAllFields = allowPasswordsInAllFields;
    }

    public boolean isDisableNotifications() {
        return disableNotifications;
    }

    public void setDisableNotifications(boolean disableNotifications) {
        this.disableNotifications = disableNotifications;
    }

    public boolean isAllowConcurrentReleasesFromTrigger() {
        return allowConcurrentReleasesFromTrigger;
    }

    public int getMaxConcurrentReleases() {
        return maxConcurrentReleases;
    }

    public boolean isTutorial() {
        return tutorial;
    }

    public String getCalendarLinkToken() {
        return calendarLinkToken;
    }

    public boolean isCalendarPublished() {
        return calendarPublished;
    }

    public boolean isAutoStart() {
        return autoStart;
    }

    public String getAbortComment() {
        return abortComment;
    }

    public boolean isArchived() {
        return archived;
    }

    public List<Attachment> getReleaseAttachments() {
        return attachments;
    }

    public List<ReleaseExtension> getExtensions() {
        return extensions;
    }

    public List<Team> getTeams() {
        return teams;
    }

    public void setTeams(List<Team> teams) {
        this.teams = teams;
    }

    // -- navigation

    public List<Task> getAllTasks() {
        return phases.stream().flatMap(phase -> phase.getAllTasks().stream()).collect(Collectors.toList());
    }

    public Task getTask(String taskId) {
        // Searches every task at any depth and rebuilds the task list on each call; throws
        // NotFoundException when the id is not there.
        return getAllTasks().stream().filter(task -> task.getId().equals(taskId)).findFirst()
                .orElseThrow(() -> new NotFoundException("Task '%s' not found", taskId));
    }

    public Phase getPhase(String phaseId) {
        // Only top-level phases are searched.
        return phases.stream().filter(phase -> phase.getId().equals(phaseId)).findFirst()
                .orElseThrow(() -> new NotFoundException("Phase '%s' not found", phaseId));
    }

    public List<Task> getActiveTasks() {
        // Groups are left out, so only leaf tasks are returned.
        return getAllTasks().stream().filter(task -> !task.isTaskGroup() && task.isActive()).collect(Collectors.toList());
    }

    public boolean hasNoAutomatedTaskRunning() {
        // True when no active automated leaf task is in one of the running states of isRunning;
        // queued tasks do not count as running.
        return getActiveTasks().stream().noneMatch(task -> task.isAutomated() && isRunning(task.getStatus()));
    }

    public boolean hasCurrentPhase() {
        return getCurrentPhase() != null;
    }

    /**
     * The phase the flow is in: the first one that is not done, once the release has started.
     */
    public Phase getCurrentPhase() {
        // Null for a release that has not started; otherwise the first phase that is neither
        // PLANNED nor done, or null when there is none.
        if (!hasBeenStarted()) {
            return null;
        }
        return phases.stream().filter(phase -> phase.getStatus() != PhaseStatus.PLANNED && !phase.getStatus().isDone())
                .findFirst().orElse(null);
    }

    // -- release transitions

    public Changes start() {
        return start(false);
    }

    /**
     * A release started right when it is created is planned to start now.
     */
    public Changes start(boolean releaseStartedImmediatelyAfterBeingCreated) {
        // Only a PLANNED release can start; any other status throws IllegalStateException.
        checkState(status == ReleaseStatus.PLANNED, "Release '%s' is %s and can not be started", getTitle(), status);
        Changes changes = new Changes();
        Date now = new Date();
        changeStatus(ReleaseStatus.IN_PROGRESS, changes);
        setStartDate(now);
        if (releaseStartedImmediatelyAfterBeingCreated) {
            setScheduledStartDate(now);
        }
        // Starts the first planned phase and, through it, the first task; a release with no phases
        // completes at once.
        changes.addAll(startNextPhase());
        return changes;
    }

    public Changes startAsPartOfBulkOperation() {
        // Behaves exactly like start().
        return start(false);
    }

    public Changes abort(String abortComment) {
        // Allowed from any status that is neither TEMPLATE nor done, PLANNED and PAUSED included.
        checkState(!isTemplate() && !status.isDone(), "Release '%s' is %s and can not be aborted", getTitle(), status);
        Changes changes = new Changes();
        Date now = new Date();
        this.abortComment = abortComment;
        changeStatus(ReleaseStatus.ABORTED, changes);
        setEndDate(now);
        // Every task that isActive reports, at any depth and groups included, is aborted with the
        // same end time, and its execution id is cleared.
        getAllTasks().stream().filter(Task::isActive).forEach(task -> {
            task.setStatus(TaskStatus.ABORTED);
            task.setExecutionId(null);
            task.setEndDate(now);
            changes.update(task);
        });
        // Phases that started and are not done are aborted; planned phases stay PLANNED.
        phases.stream().filter(phase -> phase.getStatus() != PhaseStatus.PLANNED && !phase.getStatus().isDone()).forEach(phase -> {
            phase.setStatus(PhaseStatus.ABORTED);
            phase.setEndDate(now);
            changes.update(phase);
        });
        return changes;
    }

    public Changes abortAsPartOfBulkOperation(String abortComment) {
        return abort(abortComment);
    }

    public Changes resume() {
        checkState(isPaused(), "Only paused releases may be resumed. Release '%s' is %s.", getTitle(), status);
        Changes changes = new Changes();
        changeStatus(ReleaseStatus.IN_PROGRESS, changes);
        // The first phase that is not done decides. If it has already started, its next task is
        // started. If it is still planned, or no phase is left, startNextPhase starts it or
        // completes the release.
        Optional<Phase> phase = phases.stream().filter(p -> !p.getStatus().isDone()).findFirst();
        if (phase.isPresent() && phase.get().getStatus() != PhaseStatus.PLANNED) {
            changes.addAll(startNextTask(phase.get()));
        } else {
            changes.addAll(startNextPhase());
        }
        return changes;
    }

    /**
     * Puts the release back to the plan from the given phase on: those phases start over with the tasks they had when
     * they first started, and the release waits paused until it is resumed.
     */
    public Changes restartPhases(String fromPhaseId, Function<Task, Task> originalTask) {
        // Needs a started release that has not ended; otherwise IllegalStateException.
        checkState(hasBeenStarted() && !status.isDone(), "Release '%s' is %s and its phases can not be restarted", getTitle(), status);
        // Throws NotFoundException for an unknown phase id.
        Phase fromPhase = getPhase(fromPhaseId);
        Changes changes = new Changes();
        // Example: with phases A, B and C and fromPhaseId B, phases B and C are reset and A is
        // left as it is.
        for (Phase phase : phases.subList(phases.indexOf(fromPhase), phases.size())) {
            phase.setStatus(PhaseStatus.PLANNED);
            phase.setStartDate(null);
            phase.setEndDate(null);
            // Each top-level task is replaced by what originalTask returns for it; a null result
            // keeps the current task.
            phase.setTasks(phase.getTasks().stream().map(task -> Optional.ofNullable(originalTask.apply(task)).orElse(task)).collect(Collectors.toList()));
            // Links the replaced tasks to this phase, which setTasks alone does not do.
            phase.setRelease(this);
            // Every task, groups and their children included, goes back to PLANNED with no
            // execution, no abort-script flag and no dates.
            phase.getAllTasks().forEach(task -> {
                task.setStatus(TaskStatus.PLANNED);
                task.setExecutionId(null);
                task.setAbortScriptInProgress(false);
                task.setStartDate(null);
                task.setEndDate(null);
            });
            changes.update(phase);
        }
        // PAUSED rather than IN_PROGRESS, so nothing runs until resume(); resume then finds the
        // reset phase planned and starts it through startNextPhase.
        changeStatus(ReleaseStatus.PAUSED, changes);
        return changes;
    }

    // -- task transitions

    public Changes startPendingTask(String taskId) {
        Task task = getTask(taskId);
        checkState(task.getStatus() == TaskStatus.PENDING, "Task '%s' is %s and is not waiting to be started", task.getTitle(), task.getStatus());
        // activate may still stop at WAITING_FOR_INPUT when the task has input variables.
        return activate(task);
    }

    public Changes startWithInput(String taskId) {
        Task task = getTask(taskId);
        checkState(task.getStatus() == TaskStatus.WAITING_FOR_INPUT, "Task '%s' is %s and is not waiting for input", task.getTitle(), task.getStatus());
        // The message lists the remaining variables by key, for example [version, env].
        checkState(task.getInputVariables().isEmpty(), "Task '%s' still needs values for %s", task.getTitle(),
                task.getInputVariables().stream().map(Variable::getKey).collect(Collectors.toList()));
        // Goes past activate's input check, straight to freezing variables and the precondition.
        return run(task);
    }

    /**
     * The check before the task (its precondition, then its facets) passed, so the task goes on to the next step.
     */
    public Changes taskPreconditionValidated(String taskId) {
        Task task = getTask(taskId);
        // After a precondition, facets are checked if any of them has a script; after a facet
        // check, the task executes. Any other status throws.
        if (task.getStatus() == TaskStatus.PRECONDITION_IN_PROGRESS) {
            return checkFacetsOrExecute(task);
        }
        checkState(task.getStatus() == TaskStatus.FACET_CHECK_IN_PROGRESS, "Task '%s' is %s and is not being checked", task.getTitle(), task.getStatus());
        return execute(task);
    }

    public Changes markTaskAsDone(String taskId, TaskStatus targetStatus) {
        Task task = getTask(taskId);
        checkState(targetStatus == TaskStatus.COMPLETED || targetStatus == TaskStatus.SKIPPED, "A task can not be marked as %s", targetStatus);
        // Groups can not be marked done here; a group completes in startNextTask once its last
        // child is done.
        checkState(task.isActive() && !task.isTaskGroup(), "Task '%s' is %s and can not be marked as %s", task.getTitle(), task.getStatus(), targetStatus);
        Changes changes = new Changes();
        task.setStatus(targetStatus);
        task.setExecutionId(null);
        task.setAbortScriptInProgress(false);
        task.setEndDate(new Date());
        changes.update(task);
        // First clears the failed state of the phase and release if no failed task remains, then
        // continues the flow in the task's own container, which is a phase or a group.
        changes.addAll(recoverFromFailure(task.getPhase()));
        changes.addAll(startNextTask(task.getContainer()));
        return changes;
    }

    public Changes failTask(String taskId, String comment, boolean fromAbort) {
        // The comment is attributed to User.SYSTEM.
        return failTask(taskId, comment, User.SYSTEM, fromAbort);
    }

    /**
     * A task with a failure handler gets it run first; a custom script task that is aborted first runs its abort
     * script. Otherwise the task fails, and with it its phase and the release, which aborts when it aborts on failure.
     */
    public Changes failTask(String taskId, String comment, User user, boolean fromAbort) {
        Task task = getTask(taskId);
        checkState(task.isActive(), "Task '%s' is %s and can not fail", task.getTitle(), task.getStatus());
        Changes changes = new Changes();
        // A blank comment is dropped by Changes.addComment, but the task is still recorded as
        // updated.
        changes.addComment(task, comment, user);
        changes.update(task);
        // Abort path: a custom script task with an abort script that is not already running goes
        // to ABORT_SCRIPT_IN_PROGRESS with a new execution. A second call while that script runs
        // skips this branch and fails the task.
        if (fromAbort && task instanceof CustomScriptTask && ((CustomScriptTask) task).hasAbortScript() && !task.isAbortScriptInProgress()) {
            task.setAbortScriptInProgress(true);
            task.setStatus(TaskStatus.ABORT_SCRIPT_IN_PROGRESS);
            task.newExecution();
            changes.addPostAction(PostAction.executeAbortScript(task));
            return changes;
        }
        // Aborts never run the failure handler. A call made while the handler is running falls
        // through to FAILED, so the handler runs at most once per failure.
        if (!fromAbort && task.isFailureHandlerEnabled() && task.getStatus() != TaskStatus.FAILURE_HANDLER_IN_PROGRESS) {
            task.setStatus(TaskStatus.FAILURE_HANDLER_IN_PROGRESS);
            task.newExecution();
            changes.addPostAction(PostAction.executeFailureHandler(task));
            return changes;
        }
        task.setStatus(TaskStatus.FAILED);
        // The count only grows when the task really fails, not when a handler or abort script is
        // started.
        task.setFailuresCount(task.getFailuresCount() + 1);
        task.setExecutionId(null);
        task.setAbortScriptInProgress(false);
        // The task's own phase fails even when the task sits inside a group; the group keeps its
        // status.
        Phase phase = task.getPhase();
        phase.setStatus(PhaseStatus.FAILED);
        changes.update(phase);
        if (abortOnFailure) {
            // abort() uses the failure comment as the abort comment, records the ABORTED event and
            // aborts the active tasks and the started phases.
            changes.addAll(abort(comment));
        } else {
            changeStatus(ReleaseStatus.FAILED, changes);
        }
        return changes;
    }

    public Changes retryTask(String taskId) {
        Task task = getTask(taskId);
        // Only a FAILED task in a release that has not ended can be retried.
        checkState(task.getStatus() == TaskStatus.FAILED && !status.isDone(), "Task '%s' is %s and can not be retried", task.getTitle(), task.getStatus());
        // Set back to PLANNED before recoverFromFailure, so the phase no longer sees this task as
        // failed and can return to IN_PROGRESS.
        task.setStatus(TaskStatus.PLANNED);
        Changes changes = recoverFromFailure(task.getPhase());
        // Calls activate, not startTask, so the start date and the wait for a scheduled start are
        // not applied again.
        changes.addAll(activate(task));
        return changes;
    }

    public Changes queueTask(String taskId, TaskStatus queuedStatus) {
        Task task = getTask(taskId);
        // No status check is made here; the caller chooses the queued status, and the execution id
        // is left as it is.
        task.setStatus(queuedStatus);
        Changes changes = new Changes();
        changes.update(task);
        return changes;
    }

    /**
     * Runs a task again that was queued because the script pool was full, at the step where it was queued.
     */
    public Changes resumeQueuedTask(String taskId) {
        Task task = getTask(taskId);
        Changes changes = new Changes();
        // Abort-script and failure-handler states restart that script with a new execution; queued
        // or running states of the main step go to execute; any other status throws.
        switch (task.getStatus()) {
            case ABORT_SCRIPT_QUEUED:
            case ABORT_SCRIPT_IN_PROGRESS:
                task.setStatus(TaskStatus.ABORT_SCRIPT_IN_PROGRESS);
                task.newExecution();
                changes.update(task);
                changes.addPostAction(PostAction.executeAbortScript(task));
                return changes;
            case FAILURE_HANDLER_QUEUED:
            case FAILURE_HANDLER_IN_PROGRESS:
                task.setStatus(TaskStatus.FAILURE_HANDLER_IN_PROGRESS);
                task.newExecution();
                changes.update(task);
                changes.addPostAction(PostAction.executeFailureHandler(task));
                return changes;
            default:
                checkState(task.getStatus() == TaskStatus.QUEUED || task.getStatus() == TaskStatus.IN_PROGRESS,
                        "Task '%s' is %s and is not queued", task.getTitle(), task.getStatus());
                return execute(task);
        }
    }

    // -- the flow

    private Changes startNextPhase() {
        Changes changes = new Changes();
        // The first PLANNED phase in list order.
        Optional<Phase> next = phases.stream().filter(phase -> phase.getStatus() == PhaseStatus.PLANNED).findFirst();
        if (next.isPresent()) {
            Phase phase = next.get();
            phase.setStatus(PhaseStatus.IN_PROGRESS);
            phase.setStartDate(new Date());
            changes.update(phase);
            // All tasks of the phase, at any depth, are listed for backup before any of them
            // starts.
            changes.backup(phase.getAllTasks());
            changes.addAll(startNextTask(phase));
        } else {
            // No planned phase is left, so the release completes.
            changeStatus(ReleaseStatus.COMPLETED, changes);
            setEndDate(new Date());
        }
        return changes;
    }

    /**
     * Starts the first task of the phase or group that is not done yet; when none is left the container completes and
     * the flow goes on with what holds it.
     */
    private Changes startNextTask(PlanItem container) {
        Changes changes = new Changes();
        // The container has to be a Phase or a TaskGroup; anything else throws ClassCastException.
        List<Task> tasks = container instanceof Phase ? ((Phase) container).getTasks() : ((TaskGroup) container).getTasks();
        for (Task task : tasks) {
            TaskStatus taskStatus = task.getStatus();
            // Example: with tasks [COMPLETED, COMPLETED_IN_ADVANCE, PLANNED, PLANNED], the second
            // becomes COMPLETED, the third starts and the walk stops there.
            if (taskStatus.isDoneInAdvance()) {
                task.setStatus(taskStatus == TaskStatus.COMPLETED_IN_ADVANCE ? TaskStatus.COMPLETED : TaskStatus.SKIPPED);
                changes.update(task);
            } else if (taskStatus == TaskStatus.PLANNED) {
                changes.addAll(startTask(task));
                return changes;
            } else if (!taskStatus.isDone()) {
                // Any status that is neither done nor PLANNED ends the walk without starting
                // anything.
                return changes;
            }
        }
        Date now = new Date();
        // Reached only when every task in the container is done. A finished phase completes and
        // the next phase starts; a finished group completes and its own container goes on, which
        // can climb several levels.
        if (container instanceof Phase) {
            Phase phase = (Phase) container;
            phase.setStatus(PhaseStatus.COMPLETED);
            phase.setEndDate(now);
            changes.update(phase);
            changes.addAll(startNextPhase());
        } else {
            Task group = (Task) container;
            group.setStatus(TaskStatus.COMPLETED);
            group.setEndDate(now);
            changes.update(group);
            changes.addAll(startNextTask(group.getContainer()));
        }
        return changes;
    }

    private Changes startTask(Task task) {
        Changes changes = new Changes();
        // The start date is set for groups and pending tasks too, before the scheduled-start
        // check.
        task.setStartDate(new Date());
        if (task.isTaskGroup()) {
            task.setStatus(TaskStatus.IN_PROGRESS);
            changes.update(task);
            changes.addAll(startNextTask(task));
        } else if (task.isWaitForScheduledStartDate() && task.getScheduledStartDate() != null && task.getScheduledStartDate().after(new Date())) {
            task.setStatus(TaskStatus.PENDING);
            changes.update(task);
        } else {
            changes.addAll(activate(task));
        }
        return changes;
    }

    private Changes activate(Task task) {
        // A task with input variables stops here until startWithInput is called.
        if (!task.getInputVariables().isEmpty()) {
            task.setStatus(TaskStatus.WAITING_FOR_INPUT);
            Changes changes = new Changes();
            changes.update(task);
            return changes;
        }
        return run(task);
    }

    private Changes run(Task task) {
        Changes changes = new Changes();
        // Variables are frozen just before the first step, with non-password values only: the
        // password map is empty and passwords are not allowed in every field.
        task.freezeVariablesInCustomFields(getAllStringVariableValues(), new HashMap<>(), changes, false);
        if (task.hasPrecondition()) {
            task.setStatus(TaskStatus.PRECONDITION_IN_PROGRESS);
            // Each post action is paired with a fresh execution from newExecution.
            task.newExecution();
            changes.update(task);
            changes.addPostAction(PostAction.executePrecondition(task));
            return changes;
        }
        changes.addAll(checkFacetsOrExecute(task));
        return changes;
    }

    private Changes checkFacetsOrExecute(Task task) {
        if (task.hasFacetsWithScript()) {
            Changes changes = new Changes();
            task.setStatus(TaskStatus.FACET_CHECK_IN_PROGRESS);
            task.newExecution();
            changes.update(task);
            changes.addPostAction(PostAction.executeFacetCheck(task));
            return changes;
        }
        return execute(task);
    }

    private Changes execute(Task task) {
        Changes changes = new Changes();
        task.setStatus(TaskStatus.IN_PROGRESS);
        if (task.isAutomated()) {
            task.newExecution();
            changes.addPostAction(PostAction.executeTask(task));
        } else {
            // A manual task stays IN_PROGRESS for a user, with no execution id.
            task.setExecutionId(null);
        }
        changes.update(task);
        return changes;
    }

    /**
     * A failed phase and release go back in progress when the task that failed them is dealt with.
     */
    private Changes recoverFromFailure(Phase phase) {
        Changes changes = new Changes();
        // The phase recovers only when none of its tasks, at any depth, is still FAILED.
        if (phase.getStatus() == PhaseStatus.FAILED && phase.getAllTasks().stream().noneMatch(task -> task.getStatus() == TaskStatus.FAILED)) {
            phase.setStatus(PhaseStatus.IN_PROGRESS);
            changes.update(phase);
        }
        // The release leaves FAILING as well as FAILED.
        if (status == ReleaseStatus.FAILED || status == ReleaseStatus.FAILING) {
            changeStatus(ReleaseStatus.IN_PROGRESS, changes);
        }
        return changes;
    }

    private void changeStatus(ReleaseStatus newStatus, Changes changes) {
        // The event is built while the old status is still set, so it carries both the old and the
        // new status.
        changes.addOperation(new ReleaseStatusChangedEvent(this, status, newStatus));
        status = newStatus;
        changes.update(this);
    }

    private static boolean isRunning(TaskStatus status) {
        // States in which a script step is running; the queued states are not counted.
        return status == TaskStatus.IN_PROGRESS || status == TaskStatus.PRECONDITION_IN_PROGRESS || status == TaskStatus.FACET_CHECK_IN_PROGRESS
                || status == TaskStatus.FAILURE_HANDLER_IN_PROGRESS || status == TaskStatus.ABORT_SCRIPT_IN_PROGRESS;
    }
}
