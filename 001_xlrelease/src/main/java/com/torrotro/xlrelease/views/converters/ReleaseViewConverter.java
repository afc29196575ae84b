/*
 * Spring component that builds the release views returned to clients. toFullView exposes every
 * release setting, user references and, with more depth, the current task, variables, extensions,
 * phases and attachments. Overview conversions are handed to a private ReleaseOverviewConverter
 * built from the same user and extension converters. The list of task types allowed for the
 * authenticated user is passed unchanged to the task and phase converters. Search results are
 * converted release by release with identical settings and keep their page.
 */
package com.torrotro.xlrelease.views.converters;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.api.internal.EffectiveSecurity;
import com.torrotro.xlrelease.api.internal.EffectiveSecurityDecorator;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.TaskGroup;
import com.torrotro.xlrelease.search.ReleaseSearchResult;
import com.torrotro.xlrelease.service.ReleaseTitleResolver;
import com.torrotro.xlrelease.views.AttachmentView;
import com.torrotro.xlrelease.views.Flag;
import com.torrotro.xlrelease.views.ReleaseFullView;
import com.torrotro.xlrelease.views.ReleaseOverviewSearchView;
import com.torrotro.xlrelease.views.ReleaseOverviewView;
import com.torrotro.xlrelease.views.ReleaseSearchView;
import com.torrotro.xlrelease.views.TaskFullView;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ReleaseViewConverter extends BaseReleaseConverter implements PlanItemConverter {
    public static final Logger logger = LoggerFactory.getLogger(ReleaseViewConverter.class);

    /**
     * The smallest depth that passes both early returns in toFullView and toOverviewView, so views
     * built at this depth include phases.
     */
    public static final int RELEASE_WITH_EVERYTHING_DEPTH = 3;

    private UserViewConverter userViewConverter;
    private TasksViewConverter tasksViewConverter;
    private PhaseViewConverter phaseViewConverter;
    private ReleaseTitleResolver releaseTitleResolver;
    private ReleaseExtensionsViewConverter releaseExtensionsViewConverter;
    private ReleaseOverviewConverter releaseOverviewConverter;

    @Autowired
    public ReleaseViewConverter(UserViewConverter userViewConverter,
                                TasksViewConverter tasksViewConverter,
                                PhaseViewConverter phaseViewConverter,
                                ReleaseTitleResolver releaseTitleResolver,
                                ReleaseExtensionsViewConverter releaseExtensionsViewConverter) {
        this.userViewConverter = userViewConverter;
        this.tasksViewConverter = tasksViewConverter;
        this.phaseViewConverter = phaseViewConverter;
        this.releaseTitleResolver = releaseTitleResolver;
        this.releaseExtensionsViewConverter = releaseExtensionsViewConverter;

        // Built here rather than injected, so it shares this converter's user and extension
        // converters.
        this.releaseOverviewConverter = new ReleaseOverviewConverter(userViewConverter, releaseExtensionsViewConverter);
    }

    /**
     * Delegates so that overview searches and single overviews share one implementation.
     */
    public ReleaseOverviewSearchView toOverviewSearchView(ReleaseSearchResult releaseSearchResult,
                                                          List<String> properties,
                                                          int depth,
                                                          List<String> extensions) {

        return releaseOverviewConverter.toOverviewSearchView(releaseSearchResult, properties, depth, extensions);
    }

    /**
     * Depth tiers match the overview path: more than 1 adds the current phase and task, variables
     * and extensions; more than 2 adds phases and attachments.
     */
    public ReleaseFullView toFullView(Release release,
                                      List<Type> allowedTaskTypesForAuthenticatedUser,
                                      List<String> properties,
                                      List<String> extensions,
                                      int depth) {
        ReleaseFullView view = new ReleaseFullView();
        populatePlanItemView(view, release);
        view.setStatus(release.getStatus());
        view.setReleaseFlag(Flag.toItemFlag(release));
        view.setFlag(Flag.toFlag(release));
        // Security comes from the release metadata under the effective-security key; a value of
        // any other type would fail the cast.
        view.setSecurity((EffectiveSecurity) release.get$metadata().get(EffectiveSecurityDecorator.EFFECTIVE_SECURITY()));
        view.setArchived(release.isArchived());
        view.setTutorial(release.isTutorial());
        view.setTags(release.getTags());
        view.setCalendarLinkToken(release.getCalendarLinkToken());
        view.setCalendarPublished(release.isCalendarPublished());
        view.setAbortOnFailure(release.isAbortOnFailure());
        view.setAllowPasswordsInAllFields(release.isAllowPasswordsInAllFields());
        view.setDisableNotifications(release.isDisableNotifications());
        view.setAllowConcurrentReleasesFromTrigger(release.isAllowConcurrentReleasesFromTrigger());

        if (release.hasOwner()) {
            view.setOwner(userViewConverter.toUserView(release.getOwner()));
        }

        if (release.hasScriptUsername()) {
            view.setScriptUsername(userViewConverter.toUserView(release.getScriptUsername()));
        }

        view.setScriptUserPassword(release.getScriptUserPassword());
        view.setStartedFromTaskId(release.getStartedFromTaskId());
        // The title of the release that started this one is resolved from the id of the starting
        // task.
        view.setStartedFromTaskReleaseTitle(releaseTitleResolver.getReleaseTitleFromChild(release.getStartedFromTaskId()));
        view.setOriginTemplateId(release.getOriginTemplateId());
        // The origin template title is resolved from the template id, and the id is also kept
        // beside it.
        view.setOriginTemplateTitle(releaseTitleResolver.getReleaseTitle(release.getOriginTemplateId()));
        view.setVariableMapping(release.getVariableMapping());
        view.setAutoStart(release.isAutoStart());
        view.setAbortComment(release.getAbortComment());

        Integer scmTraceabilityId = release.get$ciAttributes().getScmTraceabilityDataId();
        // Both null and 0 count as having no traceability data, and then the field stays unset.
        if (scmTraceabilityId != null && scmTraceabilityId != 0) {
            view.set$scmTraceabilityDataId(scmTraceabilityId);
        }

        populateSyntheticProperties(release, view, properties);

        if (depth <= 1) {
            return view;
        }

        if (release.hasCurrentPhase()) {
            Phase currentPhase = release.getCurrentPhase();
            view.setCurrentPhase(currentPhase.getTitle());
            // The current task appears twice: once as a full view, and once flattened into simple
            // tasks, which for a group means its active leaf tasks.
            if (currentPhase.hasCurrentTask()) {
                Task currentTask = currentPhase.getCurrentTask();
                view.setCurrentTask(tasksViewConverter.toFullView(currentTask, allowedTaskTypesForAuthenticatedUser));
                view.setCurrentSimpleTasks(flattenCurrentTask(currentTask, tasksViewConverter, allowedTaskTypesForAuthenticatedUser));
            }
        }

        // release specific props
        if (!release.isTemplate()) {
            // A full view exposes all string variable values, while a template gets no variables.
            view.setVariables(release.getAllStringVariableValues());
        }

        populateExtensions(release, view, extensions);

        if (depth <= 2) {
            return view;
        }

        // Phases are converted by PhaseViewConverter with the same allowed task types, and are
        // skipped when the release has no phase list.
        if (release.getPhases() != null) {
            view.setPhases(
                    release.getPhases()
                            .stream()
                            .map(p -> phaseViewConverter.toFullView(p, allowedTaskTypesForAuthenticatedUser))
                            .collect(Collectors.toList()));
        }

        // Each attachment is wrapped in its own AttachmentView, and the field is skipped when the
        // release has no attachment list.
        if (release.getReleaseAttachments() != null) {
            view.setAttachments(
                    release.getReleaseAttachments()
                            .stream()
                            .map(AttachmentView::new)
                            .collect(Collectors.toList()));
        }

        return view;
    }


    public ReleaseSearchView toSearchView(ReleaseSearchResult releaseSearchResult,
                                          List<Type> allowedTaskTypesForAuthenticatedUser,
                                          List<String> properties,
                                          int depth,
                                          List<String> extensions) {
        // Every release in the result is fully converted with the same settings, so a deep search
        // builds phases for each hit.
        List<ReleaseFullView> views = releaseSearchResult.getReleases()
                .stream()
                .map(r -> toFullView(r, allowedTaskTypesForAuthenticatedUser, properties, extensions, depth))
                .collect(Collectors.toList());
        return new ReleaseSearchView(releaseSearchResult.getPage(), views);
    }

    @VisibleForTesting
    List<TaskFullView> flattenCurrentTask(Task currentTask, TasksViewConverter tasksViewConverter, List<Type> allowedTaskTypesForAuthenticatedUser) {
        List<TaskFullView> currentTasks = Lists.newArrayList();
        if (currentTask.isTaskGroup()) {
            collectCurrentSubTasks("", (TaskGroup) currentTask, currentTasks, tasksViewConverter, allowedTaskTypesForAuthenticatedUser);
        } else {
            currentTasks.add(tasksViewConverter.toFullView(currentTask, allowedTaskTypesForAuthenticatedUser));
        }
        return currentTasks;
    }

    private void collectCurrentSubTasks(String parentPrefix,
                                        TaskGroup group,
                                        List<TaskFullView> target,
                                        TasksViewConverter tasksViewConverter,
                                        List<Type> allowedTaskTypesForAuthenticatedUser) {
        // The prefix gathers the group titles on the path. For example, a group "Deploy" inside a
        // group "Prod" gives "Prod / Deploy / ", so its leaf task "Run" is shown as "Prod / Deploy
        // / Run".
        String prefix = group.getTitle() + " / ";
        if (!parentPrefix.isEmpty()) {
            prefix = parentPrefix + prefix;
        }
        for (Task subTask : group.getTasks()) {
            // Nested groups are always walked, whatever their state, but leaf tasks are included
            // only while active, so inactive leaves are dropped.
            if (subTask.isTaskGroup()) {
                collectCurrentSubTasks(prefix, (TaskGroup) subTask, target, tasksViewConverter, allowedTaskTypesForAuthenticatedUser);
            } else if (subTask.isActive()) {
                TaskFullView view = tasksViewConverter.toFullView(subTask, allowedTaskTypesForAuthenticatedUser);
                // Only the returned view's title gets the prefix; the task itself is not changed.
                view.setTitle(prefix + view.getTitle());
                target.add(view);
            }
        }
    }

    /**
     * Supplies the injected extension converter, for populateExtensions.
     */
    @Override
    public ReleaseExtensionsViewConverter getReleaseExtensionsViewConverter() {
        return releaseExtensionsViewConverter;
    }

    /**
     * Same delegation as toOverviewSearchView, used directly by DependencyViewConverter at full
     * depth.
     */
    public ReleaseOverviewView toOverviewView(Release release,
                                              List<String> properties,
                                              List<String> extensions,
                                              int depth) {
        return releaseOverviewConverter.toOverviewView(release, properties, extensions, depth);
    }
}
