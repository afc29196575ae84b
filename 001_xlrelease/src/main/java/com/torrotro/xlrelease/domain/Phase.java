/*
 * A phase of a release: its status (PLANNED at first), its color and its top-level tasks. It also
 * holds a back reference to its release, which setRelease sets and passes on to the tasks.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.xlrelease.domain.status.PhaseStatus;

import java.util.ArrayList;
import java.util.List;

public class Phase extends PlanItem {

    @Property
    private PhaseStatus status = PhaseStatus.PLANNED;

    @Property
    private String color;

    @Property(asContainment = true)
    private List<Task> tasks = new ArrayList<>();

    private Release release;

    @Override
    public Release getRelease() {
        return release;
    }

    public void setRelease(Release release) {
        this.release = release;
        // Also re-parents each top-level task, so it has to run again after the task list changes;
        // restartPhases calls setTasks and then this method.
        tasks.forEach(task -> task.setContainer(this));
    }

    public PhaseStatus getStatus() {
        return status;
    }

    public void setStatus(PhaseStatus status) {
        this.status = status;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public List<Task> getTasks() {
        return tasks;
    }

    public void setTasks(List<Task> tasks) {
        // Does not link the new tasks to this phase; call setRelease afterwards.
        this.tasks = tasks;
    }

    /**
     * Every task of the phase, groups before their children, in plan order.
     */
    public List<Task> getAllTasks() {
        List<Task> allTasks = new ArrayList<>();
        // Each top-level task adds itself and its nested tasks through collectTasks.
        tasks.forEach(task -> task.collectTasks(allTasks));
        return allTasks;
    }

    public boolean hasCurrentTask() {
        return getCurrentTask() != null;
    }

    /**
     * The first top-level task of the phase that is active; groups count as one task.
     */
    public Task getCurrentTask() {
        // Returns null when no top-level task is active; an active group is returned in place of
        // the active task inside it.
        return tasks.stream().filter(Task::isActive).findFirst().orElse(null);
    }
}
