/*
 * Builds lightweight overview views of releases, adding detail as depth rises. At depth 1 or less
 * the view holds status, flags, archive state, security, owner and synthetic properties. Depth 2
 * adds the current phase title, the used string variables of a non-template release, and the
 * extensions. Depth 3 or more adds every phase with its tasks and per-phase counters. Search
 * results are converted release by release with the same settings, keeping the result page.
 */
package com.torrotro.xlrelease.views.converters;

import com.torrotro.xlrelease.api.internal.EffectiveSecurity;
import com.torrotro.xlrelease.api.internal.EffectiveSecurityDecorator;
import com.torrotro.xlrelease.domain.CustomScriptTask;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.PythonScript;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.TaskGroup;
import com.torrotro.xlrelease.search.ReleaseSearchResult;
import com.torrotro.xlrelease.variable.VariableHelper;
import com.torrotro.xlrelease.views.Flag;
import com.torrotro.xlrelease.views.PhaseOverviewView;
import com.torrotro.xlrelease.views.ReleaseOverviewSearchView;
import com.torrotro.xlrelease.views.ReleaseOverviewView;
import com.torrotro.xlrelease.views.TaskOverviewView;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Not a Spring component; ReleaseViewConverter constructs it with its own user and extension
 * converters.
 */
class ReleaseOverviewConverter extends BaseReleaseConverter implements PlanItemConverter {
    public static final Logger logger = LoggerFactory.getLogger(ReleaseOverviewConverter.class);

    private final UserViewConverter userViewConverter;
    private final ReleaseExtensionsViewConverter releaseExtensionsViewConverter;

    public ReleaseOverviewConverter(UserViewConverter userViewConverter,
                                    ReleaseExtensionsViewConverter releaseExtensionsViewConverter) {
        this.userViewConverter = userViewConverter;
        this.releaseExtensionsViewConverter = releaseExtensionsViewConverter;
    }

    public ReleaseOverviewSearchView toOverviewSearchView(ReleaseSearchResult releaseSearchResult,
                                                          List<String> properties,
                                                          int depth,
                                                          List<String> extensions) {
        // Every release in the result gets the same properties, extensions and depth, and the list
        // keeps the result order.
        List<ReleaseOverviewView> views = releaseSearchResult.getReleases()
                .stream()
                .map(r -> toOverviewView(r, properties, extensions, depth))
                .collect(Collectors.toList());
        return new ReleaseOverviewSearchView(releaseSearchResult.getPage(), views);
    }

    public ReleaseOverviewView toOverviewView(Release release,
                                              List<String> properties,
                                              List<String> extensions,
                                              int depth) {
        ReleaseOverviewView view = new ReleaseOverviewView();
        populatePlanItemView(view, release);
        view.setStatus(release.getStatus());
        view.setReleaseFlag(Flag.toItemFlag(release));
        view.setFlag(Flag.toFlag(release));
        view.setArchived(release.isArchived());
        // Security is read from the release metadata under the effective-security key; a value of
        // any other type there would fail the cast.
        view.setSecurity((EffectiveSecurity) release.get$metadata().get(EffectiveSecurityDecorator.EFFECTIVE_SECURITY()));

        if (release.hasOwner()) {
            view.setOwner(userViewConverter.toUserView(release.getOwner()));
        }

        populateSyntheticProperties(release, view, properties);

        // Depth tiers: with depth 2 this check passes but the one below stops before phases, and
        // with depth 3 both pass.
        if (depth <= 1) {
            return view;
        }

        if (release.hasCurrentPhase()) {
            Phase currentPhase = release.getCurrentPhase();
            view.setCurrentPhase(currentPhase.getTitle());
        }

        // release specific props
        if (!release.isTemplate()) {
            // Only variables that the release actually uses are exposed here, unlike the full
            // view, which sets all string variable values.
            Map<String, String> usedStringVariables = VariableHelper.getUsedStringVariables(release);
            view.setVariables(usedStringVariables);
        }

        populateExtensions(release, view, extensions);

        if (depth <= 2) {
            return view;
        }

        if (release.getPhases() != null) {
            view.setPhases(
                    release.getPhases()
                            .stream()
                            .map(this::toOverviewPhase)
                            .collect(Collectors.toList()));
        }

        return view;
    }

    /**
     * The phase's top-level tasks become nested task views. The counters are summed over
     * getAllTasks, not over that top-level list.
     */
    private PhaseOverviewView toOverviewPhase(Phase phase) {
        PhaseOverviewView view = new PhaseOverviewView();

        populatePlanItemView(view, phase);
        view.setStatus(phase.getStatus());
        view.setColor(phase.getColor());

        int taskFailureCount = 0;
        int taskFlaggedCount = 0;
        int taskDelayCount = 0;

        // If the phase has no task list, the tasks and all three counters are left unset rather
        // than set to zero.
        if (phase.getTasks() != null) {
            view.setTasks(
                    phase.getTasks()
                            .stream()
                            .map(this::toOverviewTask)
                            .collect(Collectors.toList()));

            for (Task task : phase.getAllTasks()) {
                if (task.hasBeenDelayed()) {
                    taskDelayCount++;
                }
                if (task.hasBeenFlagged()) {
                    taskFlaggedCount++;
                }
                // Failures are summed only over tasks that are not groups, while delays and flags
                // count every task. For example, a flagged group plus one delayed task with 2
                // failures gives 1 delayed, 1 flagged and 2 failures.
                if (!task.isTaskGroup()) {
                    taskFailureCount += task.getFailuresCount();
                }
            }

            view.setTaskDelayCount(taskDelayCount);
            view.setTaskFlaggedCount(taskFlaggedCount);
            view.setTaskFailureCount(taskFailureCount);
        }

        return view;
    }

    /**
     * Converts one task and, for a group, its children recursively, so a view has as many nested
     * levels as the group tree.
     */
    private TaskOverviewView toOverviewTask(Task task) {
        TaskOverviewView view = new TaskOverviewView();
        populatePlanItemView(view, task);
        view.setStatus(task.getStatus());
        view.setTags(task.getTags());

        // A group gets child views. Only a custom script task gets a color and icon, from its
        // Python script; any other task gets neither.
        if (task instanceof TaskGroup) {
            List<TaskOverviewView> tasks = ((TaskGroup) task)
                    .getTasks()
                    .stream()
                    .map(this::toOverviewTask)
                    .collect(Collectors.toList());
            view.setTasks(tasks);
        } else if (task instanceof CustomScriptTask) {
            CustomScriptTask customTaskView = (CustomScriptTask) task;
            PythonScript pythonScript = customTaskView.getPythonScript();
            view.setColor(pythonScript.getTaskColor());
            view.setCustomIconLocation(pythonScript.getIconLocation());
            view.setCustomIconClass(pythonScript.getIconClass());
        }

        return view;
    }

    /**
     * Supplies the extension converter that was passed in at construction, for populateExtensions.
     */
    @Override
    public ReleaseExtensionsViewConverter getReleaseExtensionsViewConverter() {
        return releaseExtensionsViewConverter;
    }
}
