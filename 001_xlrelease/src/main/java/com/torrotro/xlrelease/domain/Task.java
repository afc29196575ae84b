/*
 * Holds a task's status, comments, script hooks and execution bookkeeping, and finds its release
 * by climbing its container chain to a phase. The status moves (markAsDone, reopen,
 * postponeUntilEnvironmentsAreReserved) set a new status and return a Changes that lists this task
 * as updated. Variable handling reads the string properties of the items from customFieldHolders,
 * leaving out the names in NOT_FROZEN. getInputVariables collects the keys referenced there, and
 * freezeVariablesInCustomFields writes resolved values back into the same fields. newExecution and
 * isStillExecutingScript work as a pair: the stored execution id tells the current run apart from
 * older ones.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.xlrelease.domain.facet.Facet;
import com.torrotro.xlrelease.domain.recover.TaskRecoverOp;
import com.torrotro.xlrelease.domain.status.TaskStatus;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.variable.VariableHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import static com.google.common.base.Preconditions.checkState;

/**
 * A manual task; the base of every task type. Its container is the phase or group holding it.
 */
public class Task extends PlanItem {

    /**
     * String properties that hold state or references rather than user text, so variables are never frozen into them.
     */
    private static final Set<String> NOT_FROZEN = Set.of("executionId", "statusLine", "nextScriptPath", "owner", "flagComment", "createdReleaseId",
            "templateIdVariable");

    /**
     * A new task starts as PLANNED, which is the only status markAsDone accepts.
     */
    @Property
    private TaskStatus status = TaskStatus.PLANNED;

    @Property(asContainment = true)
    private List<Comment> comments = new ArrayList<>();

    @Property(description = "Ids of the release attachments linked to this task")
    private List<String> attachments = new ArrayList<>();

    @Property
    private String executionId;

    @Property
    private int failuresCount;

    @Property(defaultValue = "32768")
    private int maxCommentSize = 32768;

    @Property(asContainment = true)
    private List<Facet> facets = new ArrayList<>();

    @Property(category = "script")
    private String precondition;

    @Property(category = "script")
    private String failureHandler;

    @Property
    private boolean taskFailureHandlerEnabled;

    @Property
    private TaskRecoverOp taskRecoverOp;

    @Property
    private boolean waitForScheduledStartDate = true;

    @Property
    private Map<String, String> variableMapping = new HashMap<>();

    @Property
    private boolean abortScriptInProgress;

    private PlanItem container;

    @Override
    public Release getRelease() {
        Phase phase = getPhase();
        // A task that is not yet in a phase has no release, so callers must handle null.
        return phase == null ? null : phase.getRelease();
    }

    public Phase getPhase() {
        if (container instanceof Phase) {
            return (Phase) container;
        }
        // Nested groups are climbed one level per call. A task in a group in a phase reaches the
        // group first, then the phase. A null container at any level gives null.
        return container == null ? null : ((Task) container).getPhase();
    }

    public PlanItem getContainer() {
        return container;
    }

    void setContainer(PlanItem container) {
        this.container = container;
    }

    void collectTasks(List<Task> target) {
        // A plain task adds just itself to the flattened list.
        target.add(this);
    }

    public String getName() {
        // The name is not stored; it is derived from the id each time.
        return Ids.getName(getId());
    }

    public TaskStatus getStatus() {
        return status;
    }

    public void setStatus(TaskStatus status) {
        this.status = status;
    }

    public boolean isActive() {
        return status.isActive();
    }

    public boolean isTaskGroup() {
        return this instanceof TaskGroup;
    }

    /**
     * Automated tasks are run by an executor; manual tasks, groups and gates wait for someone or something else.
     */
    public boolean isAutomated() {
        return false;
    }

    public List<Comment> getComments() {
        return comments;
    }

    public void setComments(List<Comment> comments) {
        this.comments = comments;
    }

    public void updateComment(Comment original, Comment updated) {
        // indexOf matches with equals. If the original is not in the list, the updated comment is
        // appended rather than dropped.
        int index = comments.indexOf(original);
        if (index >= 0) {
            comments.set(index, updated);
        } else {
            comments.add(updated);
        }
    }

    public List<String> getAttachments() {
        return attachments;
    }

    public String getExecutionId() {
        return executionId;
    }

    public void setExecutionId(String executionId) {
        this.executionId = executionId;
    }

    /**
     * Gives the task a new execution id: results that carry an older one are ignored from now on.
     */
    void newExecution() {
        // Each call makes a fresh random id, so a result from any earlier run no longer matches.
        executionId = UUID.randomUUID().toString();
    }

    /**
     * True while the given execution is the task's current one; a result of an older execution no longer applies.
     */
    public boolean isStillExecutingScript(String executionId) {
        // A null argument gives false, even when the stored id is also null.
        return executionId != null && executionId.equals(this.executionId);
    }

    public int getFailuresCount() {
        return failuresCount;
    }

    public void setFailuresCount(int failuresCount) {
        this.failuresCount = failuresCount;
    }

    public int getMaxCommentSize() {
        return maxCommentSize;
    }

    public void setMaxCommentSize(int maxCommentSize) {
        this.maxCommentSize = maxCommentSize;
    }

    public List<Facet> getFacets() {
        return facets;
    }

    boolean hasFacetsWithScript() {
        // A facet counts when its type has a scriptLocation property, whatever that property's
        // value is.
        return facets.stream().anyMatch(facet -> facet.hasProperty("scriptLocation"));
    }

    public String getPrecondition() {
        return precondition;
    }

    boolean hasPrecondition() {
        // A precondition that is only whitespace counts as none. For example, "  " gives false.
        return precondition != null && !precondition.trim().isEmpty();
    }

    public String getFailureHandler() {
        return failureHandler;
    }

    public boolean isTaskFailureHandlerEnabled() {
        return taskFailureHandlerEnabled;
    }

    /**
     * The handler can only act when it is switched on and knows how to recover.
     */
    public boolean isFailureHandlerEnabled() {
        // A handler that is switched on but has no recovery operation still reports false.
        return taskFailureHandlerEnabled && taskRecoverOp != null;
    }

    public TaskRecoverOp getTaskRecoverOp() {
        return taskRecoverOp;
    }

    public boolean isWaitForScheduledStartDate() {
        return waitForScheduledStartDate;
    }

    public Map<String, String> getVariableMapping() {
        return variableMapping;
    }

    public void setVariableMapping(Map<String, String> variableMapping) {
        this.variableMapping = variableMapping;
    }

    public boolean isAbortScriptInProgress() {
        return abortScriptInProgress;
    }

    public void setAbortScriptInProgress(boolean abortScriptInProgress) {
        this.abortScriptInProgress = abortScriptInProgress;
    }

    /**
     * Marks a task that the flow has not reached yet as done in advance.
     */
    public Changes markAsDone(String taskId, TaskStatus targetStatus) {
        // Both checks throw IllegalStateException. A task that is IN_PROGRESS or already done is
        // refused, and its status is left unchanged.
        checkState(getId().equals(taskId), "Task %s is not %s", getId(), taskId);
        checkState(status == TaskStatus.PLANNED, "Task '%s' is %s and can not be marked as %s", getTitle(), status, targetStatus);
        status = targetStatus;
        Changes changes = new Changes();
        changes.update(this);
        return changes;
    }

    public Changes reopen() {
        // Only statuses set in advance, such as one set by markAsDone, can go back to PLANNED.
        checkState(status.isDoneInAdvance(), "Only tasks completed or skipped in advance can be reopened. Task '%s' is %s.", getTitle(), status);
        status = TaskStatus.PLANNED;
        Changes changes = new Changes();
        changes.update(this);
        return changes;
    }

    public Changes postponeUntilEnvironmentsAreReserved(Date postponeUntil) {
        // Unlike the other status moves, this one does not check the current status before setting
        // PENDING and the new start date.
        status = TaskStatus.PENDING;
        setScheduledStartDate(postponeUntil);
        Changes changes = new Changes();
        changes.update(this);
        return changes;
    }

    /**
     * Release variables that this task refers to and that still need a value before it can run.
     */
    public Collection<Variable> getInputVariables() {
        Release release = getRelease();
        if (release == null) {
            // A detached task refers to no release variables, so the result is a fresh empty list.
            return new ArrayList<>();
        }
        Set<String> referenced = new HashSet<>();
        for (ConfigurationItem holder : customFieldHolders()) {
            for (PropertyDescriptor pd : stringProperties(holder)) {
                // The keys go into a set, so a variable referenced in several fields is counted
                // once.
                referenced.addAll(VariableHelper.collectVariableKeys((String) pd.get(holder)));
            }
        }
        // A variable is returned only when it is referenced, must have a value, and has none yet.
        return release.getVariables().stream()
                .filter(variable -> referenced.contains(variable.getKey()) && variable.isRequiresValue() && variable.isValueEmpty())
                .collect(Collectors.toList());
    }

    /**
     * Replaces variable references in the task's own fields with their values and records which variables were used.
     * Password variables are only put into password fields, unless passwords are allowed in all fields.
     */
    public void freezeVariablesInCustomFields(Map<String, String> variables, Map<String, String> passwordVariables, Changes changes, boolean allowPasswordsInAllFields) {
        // The map is a copy, so the caller's map is not changed. Password entries are added after
        // the plain ones, so a key present in both resolves to the password value.
        Map<String, String> withPasswords = new HashMap<>(variables);
        withPasswords.putAll(passwordVariables);
        Set<String> usedKeys = new HashSet<>();
        for (ConfigurationItem holder : customFieldHolders()) {
            for (PropertyDescriptor pd : stringProperties(holder)) {
                // In a field that is not a password field, password values are offered only when
                // allowPasswordsInAllFields is true.
                Map<String, String> values = pd.isPassword() || allowPasswordsInAllFields ? withPasswords : variables;
                // usedKeys collects keys across all fields and holders during this one pass.
                pd.set(holder, VariableHelper.replaceAll((String) pd.get(holder), values, usedKeys, false));
            }
        }
        // The used keys are recorded once, after every field has been rewritten.
        changes.addVariablesUsed(usedKeys);
    }

    /**
     * The configuration items whose string fields belong to this task's definition.
     */
    protected List<ConfigurationItem> customFieldHolders() {
        List<ConfigurationItem> holders = new ArrayList<>();
        // The base list holds only the task itself. It is mutable, so an overriding method can add
        // more holders.
        holders.add(this);
        return holders;
    }

    private static List<PropertyDescriptor> stringProperties(ConfigurationItem holder) {
        // Only STRING properties are taken, so other property kinds are never scanned or
        // rewritten. Names in NOT_FROZEN are skipped as well.
        return holder.getType().getDescriptor().getPropertyDescriptors().stream()
                .filter(pd -> pd.getKind() == PropertyKind.STRING && !NOT_FROZEN.contains(pd.getName()))
                .collect(Collectors.toList());
    }
}
