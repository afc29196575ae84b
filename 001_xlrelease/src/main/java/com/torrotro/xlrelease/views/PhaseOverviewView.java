/*
 * Lighter view of a phase for overviews, with status, color, overview-level tasks and three
 * per-phase counts of delayed, flagged and failed tasks.
 */
package com.torrotro.xlrelease.views;

import com.torrotro.xlrelease.domain.status.PhaseStatus;

import java.util.List;

public class PhaseOverviewView extends BaseView {
    private PhaseStatus status;
    private String color;
    /**
     * TaskOverviewView has no per-task failure count, so failures show here only as the phase
     * total below.
     */
    private List<TaskOverviewView> tasks;
    /**
     * The three counts are plain ints stored by their setters and never computed from tasks here,
     * so they read 0 until set and can differ from the tasks list.
     */
    private int taskDelayCount;
    private int taskFlaggedCount;
    private int taskFailureCount;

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

    public List<TaskOverviewView> getTasks() {
        return tasks;
    }

    public void setTasks(List<TaskOverviewView> tasks) {
        this.tasks = tasks;
    }

    public int getTaskDelayCount() {
        return taskDelayCount;
    }

    public void setTaskDelayCount(int taskDelayCount) {
        this.taskDelayCount = taskDelayCount;
    }

    public int getTaskFlaggedCount() {
        return taskFlaggedCount;
    }

    public void setTaskFlaggedCount(int taskFlaggedCount) {
        this.taskFlaggedCount = taskFlaggedCount;
    }

    public int getTaskFailureCount() {
        return taskFailureCount;
    }

    public void setTaskFailureCount(int taskFailureCount) {
        this.taskFailureCount = taskFailureCount;
    }
}
