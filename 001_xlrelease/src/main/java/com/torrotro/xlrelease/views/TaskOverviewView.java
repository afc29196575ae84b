/*
 * Overview-level task view with status, tags, color, custom icon and nested TaskOverviewView
 * children; unlike TaskFullView it has no failure count and no taskTypeAllowed.
 */
package com.torrotro.xlrelease.views;

import com.torrotro.xlrelease.domain.status.TaskStatus;

import java.util.List;

public class TaskOverviewView extends BaseView {
    private TaskStatus status;
    private List<String> tags;
    /**
     * Nests its own type just as TaskFullView does, so a walk must recurse; null until setTasks is
     * called.
     */
    private List<TaskOverviewView> tasks;
    private String color;
    private String customIconLocation;
    private String customIconClass;

    public TaskStatus getStatus() {
        return status;
    }

    public void setStatus(TaskStatus status) {
        this.status = status;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public List<TaskOverviewView> getTasks() {
        return tasks;
    }

    public void setTasks(List<TaskOverviewView> tasks) {
        this.tasks = tasks;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getCustomIconLocation() {
        return customIconLocation;
    }

    public void setCustomIconLocation(String customIconLocation) {
        this.customIconLocation = customIconLocation;
    }

    public String getCustomIconClass() {
        return customIconClass;
    }

    public void setCustomIconClass(String customIconClass) {
        this.customIconClass = customIconClass;
    }
}
