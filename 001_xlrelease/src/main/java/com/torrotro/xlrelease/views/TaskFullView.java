/*
 * Full view of a task: BaseView fields plus status, tags, failure count, color and custom icon,
 * and a list of child views of the same type. A task view can therefore hold nested task views to
 * any depth.
 */
package com.torrotro.xlrelease.views;

import com.torrotro.xlrelease.domain.status.TaskStatus;

import java.util.List;

/**
 * taskTypeAllowed tells whether the signed-in user may use tasks of this type.
 */
public class TaskFullView extends BaseView {
    private TaskStatus status;
    private List<String> tags;
    /**
     * Primitive int that reads 0 until set; it is not summed from the nested tasks.
     */
    private int failuresCount;
    private boolean taskTypeAllowed;
    /**
     * A list of this same type, so a full walk must recurse; null means no list was set.
     */
    private List<TaskFullView> tasks;
    private String color;
    /**
     * Icon location and icon class are separate fields; either, both or neither may be set.
     */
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

    public int getFailuresCount() {
        return failuresCount;
    }

    public void setFailuresCount(int failuresCount) {
        this.failuresCount = failuresCount;
    }

    public boolean isTaskTypeAllowed() {
        return taskTypeAllowed;
    }

    public void setTaskTypeAllowed(boolean taskTypeAllowed) {
        this.taskTypeAllowed = taskTypeAllowed;
    }

    public List<TaskFullView> getTasks() {
        return tasks;
    }

    public void setTasks(List<TaskFullView> tasks) {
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
