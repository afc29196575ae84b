/*
 * Runs a create-release task in the background: it checks the task's inputs and permissions,
 * creates a new release from a template with the task's variables, and can start that release too.
 * The new release's id is written into a release variable and into the task itself. Every failure
 * is caught in startTask and turns into an asynchronous task failure; success marks the task
 * completed. All state changes go through the release actor service, and creation and start each
 * add a task comment and publish an event.
 */
package com.torrotro.xlrelease.domain.tasks.createrelease;

import com.google.common.base.Preconditions;
import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plumbing.id.IdType;
import com.torrotro.deployit.plumbing.scheduler.FutureTaskAdapter;
import com.torrotro.deployit.plumbing.scheduler.Scheduler;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.builder.ReleaseBuilder;
import com.torrotro.xlrelease.domain.CreateReleaseTask;
import com.torrotro.xlrelease.domain.FailureReasons;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.events.CreatedFromCreateReleaseTask;
import com.torrotro.xlrelease.domain.events.ReleaseCreatedEvent;
import com.torrotro.xlrelease.domain.events.ReleaseStartedFromCreateReleaseTaskEvent;
import com.torrotro.xlrelease.domain.status.TaskStatus;
import com.torrotro.xlrelease.domain.tasks.TaskExecutor;
import com.torrotro.xlrelease.domain.tasks.TaskUpdateDirective;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.script.EncryptionHelper;
import com.torrotro.xlrelease.script.TaskSoftReference;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.UsernamePassword;
import com.torrotro.xlrelease.security.XLReleasePermissions;
import com.torrotro.xlrelease.security.authentication.AuthenticationService;
import com.torrotro.xlrelease.service.CiIdService;
import com.torrotro.xlrelease.service.ReleaseService;
import com.torrotro.xlrelease.user.User;
import com.torrotro.xlrelease.utils.SensitiveValueScrubber;
import com.torrotro.xlrelease.variable.VariableHelper;
import com.torrotro.xlrelease.variable.VariablePersistenceHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import scala.Option;

@Component
public class CreateReleaseTaskExecutor implements TaskExecutor<CreateReleaseTask> {

    private static final Logger logger = LoggerFactory.getLogger(CreateReleaseTaskExecutor.class);

    private Scheduler scheduler;
    private ReleaseActorService releaseActorService;
    private ReleaseService releaseService;
    private CiIdService ciIdService;
    private PermissionChecker permissionChecker;
    private AuthenticationService authenticationService;
    private XLReleaseEventBus eventBus;

    @Autowired
    public CreateReleaseTaskExecutor(Scheduler scheduler, ReleaseActorService releaseActorService, ReleaseService releaseService, CiIdService ciIdService,
                                     PermissionChecker permissionChecker, AuthenticationService authenticationService, XLReleaseEventBus eventBus) {
        this.scheduler = scheduler;
        this.releaseActorService = releaseActorService;
        this.releaseService = releaseService;
        this.ciIdService = ciIdService;
        this.permissionChecker = permissionChecker;
        this.authenticationService = authenticationService;
        this.eventBus = eventBus;
    }

    @Override
    public Class<CreateReleaseTask> getTaskClass() {
        return CreateReleaseTask.class;
    }

    @Override
    public void executeWithSoftReference(TaskSoftReference<CreateReleaseTask> taskRef, SensitiveValueScrubber scrubber) {
        // Returns at once; startTask runs later on the scheduler, wrapped so that the adapter
        // knows the task id and execution id.
        scheduler.supplyAsync(FutureTaskAdapter.ofCreateReleaseTask(
            taskRef.getTaskId(), releaseActorService, taskRef.getExecutionId(),
            () -> startTask(taskRef)));
    }

    /**
     * Steps run in a fixed order: validation, permissions as the script user, recursion check,
     * creation, writing the id to a variable, an optional start, then storing the id on the task
     * and completing it. Any exception fails the task with its message. Returns null only to
     * satisfy the Void supplier.
     */
    protected Void startTask(TaskSoftReference<CreateReleaseTask> taskRef) {
        CreateReleaseTask task = taskRef.get();
        try {
            validateRequiredProperties(task);
            UsernamePassword scriptUserPass = checkPermissions(task);
            validateCreateReleaseRecursion(task);
            Release subRelease = createRelease(task, scriptUserPass);
            saveCreatedReleaseIdIntoVariable(task, subRelease);
            if(task.getStartRelease()) {
                // The start permission is checked against the new release's id, not the
                // template's.
                checkPermissions(task, subRelease.getId(), XLReleasePermissions.START_RELEASE);
                boolean hasBeenStarted = startRelease(task, subRelease);
                if (!hasBeenStarted) {
                    failTask(task, String.format("Release '%s' could not be started", subRelease.getTitle()));
                    // A start that yields no started status fails the task and returns early. The
                    // created release id is then not stored on the task.
                    return null;
                }
            }
            saveCreatedReleaseIdIntoTask(task, subRelease);
            completeTask(task);
        } catch(Exception ex) {
            logger.error(String.format("Exception occurred while creating a release. Reason: %s.", ex.getMessage()), ex);
            failTask(task, ex.getMessage());
        }
        return null;
    }

    /**
     * To avoid recursion loop validates if origin template of the release that will be created is different from
     * the template that was used to create the current release.
     */
    private void validateCreateReleaseRecursion(CreateReleaseTask task) {
        // Only applies when the template comes from a variable and the current release was itself
        // created from a template.
        if (!StringUtils.isEmpty(task.getTemplateIdVariable()) && !StringUtils.isEmpty(task.getRelease().getOriginTemplateId())) {
            Preconditions.checkArgument(!task.getRelease().getOriginTemplateId().equals(task.getTemplateId()),
                    "The template that will be used to create a new release must be different " +
                            "from the template used to create the current release.");
        }
    }

    private void validateRequiredProperties(CreateReleaseTask task) {
        Preconditions.checkArgument(!StringUtils.isEmpty(task.getNewReleaseTitle()), "Title of the release to be created cannot be empty.");
        Preconditions.checkArgument(!StringUtils.isEmpty(task.getTemplateId()),
                !StringUtils.isEmpty(task.getTemplateIdVariable()) ?
                        "Template that will be used to create a release couldn't be derived from variable " + task.getTemplateIdVariable() :
                        "Template that will be used to create a release must be specified.");
        // Runs only after the emptiness check above, so exists is never called with an empty
        // template id.
        Preconditions.checkArgument(releaseService.exists(task.getTemplateId()),
                "Template provided in variable " + task.getTemplateIdVariable() + " must be a valid template id.");
    }

    private UsernamePassword checkPermissions(CreateReleaseTask task) {
        return checkPermissions(task, task.getTemplateId(), null);
    }

    /**
     * Logs in as the task's script user for the duration of the checks, and the finally block logs
     * out even when a check throws. Without a folder id the template-based create permission is
     * checked; with one, viewing the template and creating in that folder are checked instead. The
     * returned credentials later become the new release's owner and script user.
     */
    private UsernamePassword checkPermissions(CreateReleaseTask task, String releaseId, Permission requiredPermission) {
        UsernamePassword usernamePass;
        try {
            usernamePass = authenticationService.loginScriptUser(task);
            if (Strings.isBlank(task.getFolderId())) {
                permissionChecker.checkIsAllowedToCreateReleaseFromTemplate(task.getTemplateId());
            } else {
                permissionChecker.checkIsAllowedToViewTemplate(task.getTemplateId());
                permissionChecker.checkIsAllowedToCreateReleaseInFolder(task.getFolderId());
            }
            if(requiredPermission != null) {
                permissionChecker.check(requiredPermission, releaseId);
            }
        } finally {
            authenticationService.logoutScriptUser();
        }

        return usernamePass;
    }

    private Release createRelease(CreateReleaseTask task, UsernamePassword scriptUsernamePass) {
        Release subReleaseTemplate = releaseService.findById(task.getTemplateId());
        Release releaseMetadata = getSubReleaseParamsFromTask(task, subReleaseTemplate);
        // A release with no root release id is treated as the root itself, so all releases spawned
        // along a chain count against one root.
        String rootReleaseId = Optional.ofNullable(task.getRelease().getRootReleaseId()).orElse(task.getRelease().getId());
        try {
            throwIfMaxConcurrencyReached(releaseService.findByIdIncludingArchived(rootReleaseId));
        } catch(NotFoundException ex) {
            // A missing root release skips the concurrency limit rather than failing the task.
            logger.debug(String.format("Root release not found. Missing release max concurrency check. Reason: %s.", ex.getMessage()), ex);
        }
        // Set after the concurrency check, so the root id, owner and script credentials are on the
        // metadata before createFromTemplate uses it.
        releaseMetadata.setRootReleaseId(rootReleaseId);
        releaseMetadata.setOwner(scriptUsernamePass.username());
        releaseMetadata.setScriptUsername(scriptUsernamePass.username());
        releaseMetadata.setScriptUserPassword(scriptUsernamePass.password());
        EncryptionHelper.decrypt(releaseMetadata);

        Release subRelease = releaseService.createFromTemplate(task.getTemplateId(), releaseMetadata, task.getFolderId());

        releaseActorService.addCommentToTask(task.getId(), String.format("Created release %s.", getReleaseLink(subRelease)));
        eventBus.publish(new ReleaseCreatedEvent(subRelease, new CreatedFromCreateReleaseTask(task, subReleaseTemplate.getId())));

        return subRelease;
    }

    private boolean startRelease(CreateReleaseTask task, Release subRelease) {
        // Started as the system user; the returned release's status decides success, since the
        // call can return a release that is not yet started.
        Release startedRelease = releaseActorService.startRelease(subRelease.getId(), User.SYSTEM);
        boolean hasBeenStarted = startedRelease.getStatus().hasBeenStarted();
        if (hasBeenStarted) {
            releaseActorService.addCommentToTask(task.getId(), String.format("Started release %s.", getReleaseLink(startedRelease)));
            eventBus.publish(new ReleaseStartedFromCreateReleaseTaskEvent(task, subRelease));
        }
        return hasBeenStarted;
    }

    /**
     * Example: maxConcurrentReleases 3, two spawned releases found, and a root that is not defunct
     * gives 2 + 1 = 3. Since 3 >= 3 the check throws; a defunct root would give 2 and pass.
     */
    private void throwIfMaxConcurrencyReached(Release rootRelease) {
        int maxConcurrency =  rootRelease.getMaxConcurrentReleases();
        List<Release> spawnedReleases = releaseService.findSpawnedReleases(rootRelease.getId(), maxConcurrency);
        // a defunct root release doesn't count as a concurrent release
        int currentlyRunning = spawnedReleases.size() + (rootRelease.isDefunct()? 0 : 1);
        logger.debug("maxConcurrency: {}, currently running releases ({}): {}", maxConcurrency, currentlyRunning, spawnedReleases);
        if(currentlyRunning >= maxConcurrency) {
            throw new IllegalStateException(String.format(
                    "Exceeded maximum number of concurrent releases created from %s. " +
                            "Current maximum is %s. This value can be configured in deployit-defaults.properties: xlrelease.Release.maxConcurrentReleases", rootRelease.getTitle(), maxConcurrency));
        }
    }

    private Release getSubReleaseParamsFromTask(CreateReleaseTask task, Release subReleaseTemplate) {
        Map<String, Variable> templateVariables = VariableHelper.indexByKey(subReleaseTemplate.getVariables());
        // Keeps only those task variables whose key exists in the template and is shown on release
        // start. Example: task values for a and b, where the template marks only a as shown, means
        // only a's value is passed on.
        List<Variable> variablesShownOnReleaseStart = task.getTemplateVariables().stream()
                .filter(variable -> templateVariables.containsKey(variable.getKey()) && templateVariables.get(variable.getKey()).getShowOnReleaseStart())
                .collect(Collectors.toList());
        List<Variable> variables = VariableHelper.fillVariableValues(subReleaseTemplate.getVariables(), variablesShownOnReleaseStart);
        Release release = ReleaseBuilder.newRelease()
                .withVariables(variables)
                .withOriginTemplateId(task.getTemplateId())
                .withTitle(task.getNewReleaseTitle())
                .withDisableNotifications(task.getRelease().isDisableNotifications())
                .withTags(new ArrayList<>(task.getReleaseTags()))
                .build();
        // The risk profile is copied from the task as a raw property, not taken from the template.
        release.setProperty("riskProfile", task.getProperty("riskProfile"));
        // Dates come from the template, while abort-on-failure and allow-passwords-in-all-fields
        // are also copied from it below.
        releaseService.setDatesFromTemplate(release, subReleaseTemplate);
        release.setStartedFromTaskId(task.getId());
        release.setAbortOnFailure(subReleaseTemplate.isAbortOnFailure());
        release.setAllowPasswordsInAllFields(subReleaseTemplate.isAllowPasswordsInAllFields());

        // Variable ids are aligned with the new release's id, which ReleaseBuilder has assigned by
        // this point.
        VariablePersistenceHelper.fixUpVariableIds(release.getId(), release.getVariables(), ciIdService);
        return release;
    }

    private void saveCreatedReleaseIdIntoVariable(CreateReleaseTask task, Release subRelease) {
        // The target variable comes from the task's createdReleaseId property when that holds only
        // a variable reference. An entry under createdReleaseId in the variable mapping overrides
        // it.
        String variableName = "";
        if(VariableHelper.containsOnlyVariable(task.getCreatedReleaseId())) {
            variableName = task.getCreatedReleaseId();
        }
        if(task.getVariableMapping().containsKey("createdReleaseId")) {
            variableName = task.getVariableMapping().get("createdReleaseId");
        }
        String createdReleaseId = subRelease.getId();
        Map<String, Variable> variablesByKeys = task.getRelease().getVariablesByKeys();
        String variableKey = VariableHelper.withoutVariableSyntax(variableName);
        // Nothing is written when the current release has no variable with that key.
        if(variablesByKeys.containsKey(variableKey)) {
            Variable variable = variablesByKeys.get(variableKey);
            variable.setUntypedValue(createdReleaseId);
            releaseActorService.updateVariable(variable.getId(), variable);
        }
    }

    private void saveCreatedReleaseIdIntoTask(CreateReleaseTask task, Release subRelease) {
        // The mapping entry is removed before the id is stored, so the task ends up with the id as
        // a literal value on createdReleaseId.
        if(task.getVariableMapping().containsKey("createdReleaseId")) {
            task.getVariableMapping().remove("createdReleaseId");
        }
        task.setCreatedReleaseId(subRelease.getId());
        releaseActorService.updateTask(task.getId(), task, Collections.singleton(TaskUpdateDirective.UPDATE_RELEASE_TASK), true);
    }

    private String getReleaseLink(Release release) {
        // Builds a markdown link whose path uses the release's view id form, not its full id.
        return String.format("[%s](#/releases/%s)", release.getTitle(), IdType.DOMAIN.convertToViewId(release.getId()));
    }

    private void failTask(CreateReleaseTask task, String message) {
        // Failure is asynchronous and runs as the system user, with the message wrapped in the
        // create-release failure reason.
        releaseActorService.failTaskAsync(task.getId(),
                FailureReasons.CREATE_RELEASE_TASK_FAILED.format(message), User.SYSTEM, Option.empty());
    }

    private void completeTask(CreateReleaseTask task) {
        // Completion is also asynchronous. It is only reached after every earlier step in
        // startTask has succeeded.
        releaseActorService.markTaskAsDoneAsync(TaskStatus.COMPLETED, task.getId(), null, User.SYSTEM);
    }
}
