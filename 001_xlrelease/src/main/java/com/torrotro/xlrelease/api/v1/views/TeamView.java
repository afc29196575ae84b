/*
 * Converts between the domain `Team` and the view the REST API reads and writes. `fromTeam` and
 * `toTeam` copy every list both ways, so a view and a team built from each other never share a
 * list instance. `TeamFacade` uses `toTeam` on incoming views and `fromTeam` on stored teams.
 */
package com.torrotro.xlrelease.api.v1.views;

import com.torrotro.xlrelease.domain.Team;

import java.util.ArrayList;
import java.util.List;

/**
 * A team as the REST API shows it: its name, the usernames and roles in it, and the permissions it grants.
 */
public class TeamView {

    private String teamName;
    private List<String> members = new ArrayList<>();
    private List<String> roles = new ArrayList<>();
    /**
     * Each entry must be a template permission; `TeamFacade.setTeams` rejects the whole request
     * otherwise.
     */
    private List<String> permissions = new ArrayList<>();

    public static TeamView fromTeam(Team team) {
        TeamView view = new TeamView();
        view.setTeamName(team.getTeamName());
        view.setMembers(copy(team.getMembers()));
        view.setRoles(copy(team.getRoles()));
        view.setPermissions(copy(team.getPermissions()));
        return view;
    }

    /**
     * The fresh lists mean later changes to this view do not reach the returned team.
     */
    public Team toTeam() {
        Team team = new Team();
        team.setTeamName(teamName);
        team.setMembers(copy(members));
        team.setRoles(copy(roles));
        team.setPermissions(copy(permissions));
        return team;
    }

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

    // A list given as null in JSON counts as empty.
    private static List<String> copy(List<String> values) {
        // null becomes a new empty list; ["a", "b"] becomes a new list holding "a" and "b".
        return values == null ? new ArrayList<>() : new ArrayList<>(values);
    }
}
