/*
 * Holds a team's name and three string lists (members, roles and permissions) as stored
 * properties, with plain getters and setters. The lists start empty, so a new team returns empty
 * lists rather than null. Each getter returns the stored list itself, so editing a returned list
 * changes the team. Each setter replaces the list with the one passed, so passing null makes the
 * matching getter return null.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Users and roles that hold a set of permissions on a template, release or folder.
 */
public class Team extends BaseConfigurationItem {

    @Property
    private String teamName;

    @Property
    private List<String> members = new ArrayList<>();

    @Property
    private List<String> roles = new ArrayList<>();

    @Property
    private List<String> permissions = new ArrayList<>();

    public String getTeamName() {
        return teamName;
    }

    public void setTeamName(String teamName) {
        this.teamName = teamName;
    }

    public List<String> getMembers() {
        return members;
    }

    public void setMembers(List<String> members) {
        this.members = members;
    }

    public List<String> getRoles() {
        return roles;
    }

    public void setRoles(List<String> roles) {
        this.roles = roles;
    }

    public List<String> getPermissions() {
        return permissions;
    }

    public void setPermissions(List<String> permissions) {
        this.permissions = permissions;
    }
}
