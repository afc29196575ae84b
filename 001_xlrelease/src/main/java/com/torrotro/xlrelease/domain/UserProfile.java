/*
 * Keeps a user's name, email, full name, login flag, display formats, first day of week and last
 * activity time. The constructors that take a username derive the id from it, and the
 * four-argument one chains to that constructor first. Login is allowed unless it is set otherwise.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.util.Date;

/**
 * A user's profile; its id is the lowercased username.
 */
public class UserProfile extends BaseConfigurationItem {

    @Property
    private String username;

    @Property
    private String email;

    @Property
    private String fullName;

    @Property
    private boolean loginAllowed = true;

    @Property
    private String dateFormat;

    @Property
    private String timeFormat;

    @Property
    private Integer firstDayOfWeek;

    @Property
    private Date lastActive;

    public UserProfile() {
    }

    /**
     * The username is kept exactly as given, while the id is its lowercase form: "Alice" gives
     * getName() "Alice" and getCanonicalId() "alice". A null username throws at toLowerCase.
     * Lowercasing follows the default locale.
     */
    public UserProfile(String username) {
        this.username = username;
        setId(username.toLowerCase());
    }

    /**
     * Chaining to this(username) sets the id before the other fields are filled.
     */
    public UserProfile(String username, String email, String fullName, boolean loginAllowed) {
        this(username);
        this.email = email;
        this.fullName = fullName;
        this.loginAllowed = loginAllowed;
    }

    public String getCanonicalId() {
        return getId();
    }

    public String getName() {
        return username;
    }

    public String getEmail() {
        return email;
    }

    public String getFullName() {
        return fullName;
    }

    public boolean isLoginAllowed() {
        return loginAllowed;
    }

    public void setLoginAllowed(boolean loginAllowed) {
        this.loginAllowed = loginAllowed;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public String getTimeFormat() {
        return timeFormat;
    }

    public void setTimeFormat(String timeFormat) {
        this.timeFormat = timeFormat;
    }

    public Integer getFirstDayOfWeek() {
        return firstDayOfWeek;
    }

    public Date getLastActive() {
        return lastActive;
    }

    public void setLastActive(Date lastActive) {
        this.lastActive = lastActive;
    }
}
