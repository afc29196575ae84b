/*
 * Mutable bean for one end of a dependency. It names the release in two ways, as an overview view
 * and as a plain id and title, and carries dates, a flag, and optionally a phase and a task with
 * the task's color and icons. Every field starts null and the setters only store values, so
 * nothing keeps release in step with releaseId or checks that a task comes with its phase.
 */
package com.torrotro.xlrelease.views;

import java.util.Date;

/**
 * A release, phase or task that something depends on, with the release it belongs to.
 */
public class DependencyNode {
    /**
     * Independent of releaseId and releaseTitle below; either may be set without the other.
     */
    private ReleaseOverviewView release;
    private String releaseId;
    private String releaseTitle;
    /**
     * Dates and flag are stored as given; none of them is read from the release field.
     */
    private Date startDate;
    private Date dueDate;
    private Date scheduledStartDate;
    private Date endDate;
    private Flag flag;
    /**
     * Left null unless set, so a node may name a release only, a phase, or a task, and may also
     * carry a task without its phase.
     */
    private String phaseId;
    private String phaseTitle;
    private String taskId;
    private String taskTitle;
    /**
     * Color and the two icon fields are separate strings; any of them may be null while the others
     * are set.
     */
    private String taskColor;
    private String taskIconClass;
    private String taskIconLocation;

    public ReleaseOverviewView getRelease() {
        return release;
    }

    public void setRelease(ReleaseOverviewView release) {
        this.release = release;
    }

    public String getReleaseId() {
        return releaseId;
    }

    public void setReleaseId(String releaseId) {
        this.releaseId = releaseId;
    }

    public String getReleaseTitle() {
        return releaseTitle;
    }

    public void setReleaseTitle(String releaseTitle) {
        this.releaseTitle = releaseTitle;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    public Date getScheduledStartDate() {
        return scheduledStartDate;
    }

    public void setScheduledStartDate(Date scheduledStartDate) {
        this.scheduledStartDate = scheduledStartDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Flag getFlag() {
        return flag;
    }

    public void setFlag(Flag flag) {
        this.flag = flag;
    }

    public String getPhaseId() {
        return phaseId;
    }

    public void setPhaseId(String phaseId) {
        this.phaseId = phaseId;
    }

    public String getPhaseTitle() {
        return phaseTitle;
    }

    public void setPhaseTitle(String phaseTitle) {
        this.phaseTitle = phaseTitle;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskTitle() {
        return taskTitle;
    }

    public void setTaskTitle(String taskTitle) {
        this.taskTitle = taskTitle;
    }

    public String getTaskColor() {
        return taskColor;
    }

    public void setTaskColor(String taskColor) {
        this.taskColor = taskColor;
    }

    public String getTaskIconClass() {
        return taskIconClass;
    }

    public void setTaskIconClass(String taskIconClass) {
        this.taskIconClass = taskIconClass;
    }

    public String getTaskIconLocation() {
        return taskIconLocation;
    }

    public void setTaskIconLocation(String taskIconLocation) {
        this.taskIconLocation = taskIconLocation;
    }
}
