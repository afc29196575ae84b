/*
 * Builds the full view of a phase. The fields shared by all plan items come from
 * populatePlanItemView, then status and color are added, then each task is converted by
 * TasksViewConverter using the same list of task types the authenticated user may use. The owner
 * set here is a bare username, while task views get a looked-up profile.
 */
package com.torrotro.xlrelease.views.converters;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.views.PhaseFullView;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class PhaseViewConverter implements PlanItemConverter {

    private final TasksViewConverter tasksViewConverter;

    public PhaseViewConverter(TasksViewConverter tasksViewConverter) {
        this.tasksViewConverter = tasksViewConverter;
    }

    public PhaseFullView toFullView(Phase phase, List<Type> allowedTaskTypesForAuthenticatedUser) {
        PhaseFullView view = new PhaseFullView();
        populatePlanItemView(view, phase);
        view.setStatus(phase.getStatus());
        view.setColor(phase.getColor());
        // Tasks keep their order in the phase, and a phase without tasks yields an empty list.
        view.setTasks(phase.getTasks()
                .stream()
                .map(task -> tasksViewConverter.toFullView(task, allowedTaskTypesForAuthenticatedUser))
                .collect(Collectors.toList()));
        return view;
    }
}
