/*
 * State that releases, phases and tasks share, all stored as properties: title, description,
 * owner, four dates, planned duration, flag and tags. Subclasses supply the owning release through
 * getRelease. Besides plain accessors, a few checks derive answers from the fields: a non-blank
 * title, a non-empty owner, the order of the dates, the flag and being late.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.xlrelease.domain.status.FlagStatus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * What releases, phases and tasks share: a title, dates and a flag.
 */
public abstract class PlanItem extends BaseConfigurationItem {

    @Property
    private String title;

    @Property
    private String description;

    @Property
    private String owner;

    @Property
    private Date scheduledStartDate;

    @Property
    private Date dueDate;

    @Property
    private Date startDate;

    @Property
    private Date endDate;

    @Property(description = "Planned duration in seconds")
    private Integer plannedDuration;

    /**
     * Starts as OK; hasBeenFlagged treats null and OK alike as not flagged.
     */
    @Property
    private FlagStatus flagStatus = FlagStatus.OK;

    @Property
    private String flagComment;

    @Property
    private List<String> tags = new ArrayList<>();

    /**
     * A Release returns itself; a Phase returns the release linked to it, which is null until
     * linked.
     */
    public abstract Release getRelease();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean hasTitle() {
        // A title of only spaces counts as missing.
        return title != null && !title.trim().isEmpty();
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public boolean hasOwner() {
        // Unlike hasTitle, only an empty string counts as missing, so an owner of spaces passes.
        return owner != null && !owner.isEmpty();
    }

    public Date getScheduledStartDate() {
        return scheduledStartDate;
    }

    public void setScheduledStartDate(Date scheduledStartDate) {
        this.scheduledStartDate = scheduledStartDate;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Integer getPlannedDuration() {
        return plannedDuration;
    }

    public void setPlannedDuration(Integer plannedDuration) {
        this.plannedDuration = plannedDuration;
    }

    /**
     * A due date, when given, may not come before the scheduled start or the start date.
     */
    public boolean hasValidStartDates() {
        if (dueDate == null) {
            return true;
        }
        // The actual start wins over the scheduled start when both are set. Example: scheduled on
        // day 10, started on day 12 and due on day 11 gives false, although the scheduled start
        // alone would pass.
        Date start = startDate != null ? startDate : scheduledStartDate;
        // A due date equal to the start is valid, since only a due date strictly before the start
        // fails.
        return start == null || !dueDate.before(start);
    }

    public FlagStatus getFlagStatus() {
        return flagStatus;
    }

    public String getFlagComment() {
        return flagComment;
    }

    public boolean hasBeenFlagged() {
        return flagStatus != null && flagStatus != FlagStatus.OK;
    }

    /**
     * Past its due date: ended after it, or not ended while the due date has passed.
     */
    public boolean hasBeenDelayed() {
        // An item that has not ended is measured against the current time, so the answer can
        // change as time passes; ending exactly at the due date is not late.
        return dueDate != null && (endDate != null ? endDate : new Date()).after(dueDate);
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }
}
