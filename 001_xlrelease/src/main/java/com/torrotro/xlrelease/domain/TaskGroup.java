package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Property;

import java.util.ArrayList;
import java.util.List;

/**
 * A group whose tasks run one after the other; it completes with its last task.
 */
public class TaskGroup extends Task {

    @Property(asContainment = true)
    private List<Task> tasks = new ArrayList<>();

    public List<Task> getTasks() {
        return tasks;
    }

    public void setTasks(List<Task> tasks) {
        this.tasks = tasks;
    }

    @Override
    void setContainer(PlanItem container) {
        super.setContainer(container);
        tasks.forEach(task -> task.setContainer(this));
    }

    @Override
    void collectTasks(List<Task> target) {
        super.collectTasks(target);
        tasks.forEach(task -> task.collectTasks(target));
    }
}
