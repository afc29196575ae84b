/*
 * Turns plan item ids into dependency nodes for display. Each id is mapped to its release id, the
 * release is loaded through ReleaseService and summarised by ReleaseViewConverter at full depth,
 * and its title, dates and flag are copied onto the node. A phase id also fills the phase fields.
 * A task id fills the task fields and also the phase that contains the task. Titles for both come
 * from PhaseService or TaskService, with the release's string variables substituted in. An id that
 * is neither a phase id nor a task id gives a node with only the release fields.
 */
package com.torrotro.xlrelease.views.converters;

import com.torrotro.xlrelease.domain.CustomScriptTask;
import com.torrotro.xlrelease.domain.PythonScript;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.service.PhaseService;
import com.torrotro.xlrelease.service.ReleaseService;
import com.torrotro.xlrelease.service.TaskService;
import com.torrotro.xlrelease.variable.VariableHelper;
import com.torrotro.xlrelease.views.DependencyNode;
import com.torrotro.xlrelease.views.Flag;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DependencyViewConverter {

    private ReleaseService releaseService;
    private PhaseService phaseService;
    private TaskService taskService;
    private ReleaseViewConverter releaseViewConverter;

    @Autowired
    public DependencyViewConverter(ReleaseService releaseService, PhaseService phaseService, TaskService taskService,
                                   ReleaseViewConverter releaseViewConverter) {
        this.releaseService = releaseService;
        this.phaseService = phaseService;
        this.taskService = taskService;
        this.releaseViewConverter = releaseViewConverter;
    }

    public List<DependencyNode> toDependencyNodes(List<String> planItemIds, List<String> properties, List<String> extensions) {
        // Keeps the input order and makes one node per id, so a duplicate id gives a duplicate
        // node. Each id loads its release separately, even when several ids share one release.
        return planItemIds.stream().map(node -> toDependencyNode(node, properties, extensions)).collect(Collectors.toList());
    }

    protected DependencyNode toDependencyNode(String planItemId, List<String> properties, List<String> extensions) {
        DependencyNode dependency = new DependencyNode();
        // Works for both phase and task ids because the release id is taken from the plan item id
        // itself.
        String releaseId = Ids.releaseIdFrom(planItemId);
        Release release = releaseService.findById(releaseId);
        // The nested overview includes the release's phases and tasks.
        dependency.setRelease(releaseViewConverter.toOverviewView(release, properties, extensions, ReleaseViewConverter.RELEASE_WITH_EVERYTHING_DEPTH));
        dependency.setReleaseId(releaseId);
        dependency.setReleaseTitle(release.getTitle());
        dependency.setStartDate(release.getStartDate());
        dependency.setDueDate(release.getDueDate());
        dependency.setScheduledStartDate(release.getScheduledStartDate());
        dependency.setEndDate(release.getEndDate());
        dependency.setFlag(Flag.toFlag(release));

        if (Ids.isPhaseId(planItemId)) {
            dependency.setPhaseId(planItemId);
            // Variable references in the stored phase title are replaced with the values from
            // getAllStringVariableValues of the loaded release.
            dependency.setPhaseTitle(VariableHelper.replaceAll(phaseService.getTitle(planItemId), release.getAllStringVariableValues()));
        } else if (Ids.isTaskId(planItemId)) {
            dependency.setTaskId(planItemId);
            dependency.setTaskTitle(VariableHelper.replaceAll(taskService.getTitle(planItemId), release.getAllStringVariableValues()));
            // The task is looked up on the release that was already loaded. Only a custom script
            // task gets a color and icon, taken from its Python script definition; other task
            // kinds leave these fields unset.
            Task task = release.getTask(planItemId);
            if (task instanceof CustomScriptTask) {
                PythonScript pythonScript = ((CustomScriptTask) task).getPythonScript();
                dependency.setTaskColor(pythonScript.getTaskColor());
                dependency.setTaskIconClass(pythonScript.getIconClass());
                dependency.setTaskIconLocation(pythonScript.getIconLocation());
            }
            // A task node also names its containing phase, whose id is derived from the task id
            // and whose title is resolved the same way as above.
            String phaseId = Ids.phaseIdFrom(planItemId);
            dependency.setPhaseId(phaseId);
            dependency.setPhaseTitle(VariableHelper.replaceAll(phaseService.getTitle(phaseId), release.getAllStringVariableValues()));
        }

        return dependency;
    }

}
