/*
 * Builds the full view of a task and, for task groups, of every nested subtask by calling itself.
 * It fills the plan item fields, then status, tags, failure count and whether the task's type is
 * in the allowed list. It then replaces the username-only owner with one resolved through
 * UserViewConverter. Custom script tasks also take their color and icon from their Python script.
 */
package com.torrotro.xlrelease.views.converters;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.CustomScriptTask;
import com.torrotro.xlrelease.domain.PythonScript;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.TaskGroup;
import com.torrotro.xlrelease.views.TaskFullView;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class TasksViewConverter implements PlanItemConverter {

    private final UserViewConverter userViewConverter;

    public TasksViewConverter(UserViewConverter userViewConverter) {
        this.userViewConverter = userViewConverter;
    }

    public TaskFullView toFullView(Task task, List<Type> allowedTaskTypesForAuthenticatedUser) {
        TaskFullView view = new TaskFullView();
        populatePlanItemView(view, task);
        view.setStatus(task.getStatus());
        view.setTags(task.getTags());
        view.setFailuresCount(task.getFailuresCount());
        // The check uses type equality against the list, so an empty list marks every task as not
        // allowed.
        view.setTaskTypeAllowed(allowedTaskTypesForAuthenticatedUser.contains(task.getType()));
        if (task.hasOwner()) {
            // Overwrites the owner set by populatePlanItemView, so the view carries the full name
            // and email when a profile exists.
            view.setOwner(userViewConverter.toUserView(task.getOwner()));
        }

        if (task instanceof TaskGroup) {
            // Each level is converted the same way, so a group inside a group yields nested task
            // lists with the same allowed-type check.
            view.setTasks(((TaskGroup) task).getTasks()
                    .stream()
                    .map(subTask -> toFullView(subTask, allowedTaskTypesForAuthenticatedUser))
                    .collect(Collectors.toList()));
        } else if (task instanceof CustomScriptTask) {
            // A custom script task must carry a Python script here, or the three calls below throw
            // a NullPointerException.
            PythonScript pythonScript = ((CustomScriptTask) task).getPythonScript();
            view.setColor(pythonScript.getTaskColor());
            view.setCustomIconLocation(pythonScript.getIconLocation());
            view.setCustomIconClass(pythonScript.getIconClass());
        }
        return view;
    }
}
