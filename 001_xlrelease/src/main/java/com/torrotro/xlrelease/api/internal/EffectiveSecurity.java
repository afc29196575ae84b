package com.torrotro.xlrelease.api.internal;

import java.util.List;

/**
 * What the signed-in user may do on a release: the names of the permissions held and of the teams that grant them.
 */
public class EffectiveSecurity {

    private final List<String> permissions;
    private final List<String> teams;

    public EffectiveSecurity(List<String> permissions, List<String> teams) {
        this.permissions = permissions;
        this.teams = teams;
    }

    public List<String> getPermissions() {
        return permissions;
    }

    public List<String> getTeams() {
        return teams;
    }
}
