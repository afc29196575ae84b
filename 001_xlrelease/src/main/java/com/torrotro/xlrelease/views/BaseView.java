/*
 * Mutable base bean for the fields that release, phase and task views share: identity, text,
 * owner, dates, duration, flag and two maps. Subclasses add a status and a list of child views.
 * Every field starts null and is only stored and returned by its setter and getter, so a view
 * holds just what its caller has set.
 */
package com.torrotro.xlrelease.views;

import java.util.Date;
import java.util.Map;

/**
 * What the views of releases, phases and tasks share. plannedDuration is in milliseconds; the domain keeps seconds.
 */
public abstract class BaseView {
    private String id;
    private String type;
    private String title;
    private String description;
    /**
     * A UserView rather than a plain name, so the owner's full name and email travel with the
     * username.
     */
    private UserView owner;
    /**
     * The four dates are independent fields; nothing here orders them or checks that a start comes
     * before an end.
     */
    private Date scheduledStartDate;
    private Date dueDate;
    private Date startDate;
    private Date endDate;
    /**
     * Boxed, so an unset duration reads as null rather than 0.
     */
    private Long plannedDuration;
    private Flag flag;
    /**
     * Open map with no keys defined here; null and an empty map are different values.
     */
    private Map<String, Object> syntheticProperties;
    /**
     * Values are ReleaseExtensionView subclasses, such as DashboardView, keyed by a string this
     * class does not interpret.
     */
    private Map<String, ReleaseExtensionView> extensions;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public UserView getOwner() {
        return owner;
    }

    public void setOwner(UserView owner) {
        this.owner = owner;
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

    public Long getPlannedDuration() {
        return plannedDuration;
    }

    public void setPlannedDuration(Long plannedDuration) {
        this.plannedDuration = plannedDuration;
    }

    public Flag getFlag() {
        return flag;
    }

    public void setFlag(Flag flag) {
        this.flag = flag;
    }

    public Map<String, Object> getSyntheticProperties() {
        return syntheticProperties;
    }

    public void setSyntheticProperties(Map<String, Object> syntheticProperties) {
        this.syntheticProperties = syntheticProperties;
    }

    public Map<String, ReleaseExtensionView> getExtensions() {
        return extensions;
    }

    public void setExtensions(Map<String, ReleaseExtensionView> extensions) {
        this.extensions = extensions;
    }
}
