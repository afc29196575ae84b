/*
 * Reads and replaces the teams of a template for the REST API, converting between the `Team`
 * objects `TeamService` stores and `TeamView`. Each public method first checks that the id names a
 * template, then checks the caller's permission on it: view to read, edit to replace. `setTeams`
 * validates every permission of every team before saving anything, then answers with the teams
 * read back through `getTeams`.
 */
package com.torrotro.xlrelease.api.v1;

import com.torrotro.xlrelease.api.v1.views.TeamView;
import com.torrotro.xlrelease.domain.Team;
import com.torrotro.xlrelease.repository.ReleaseRepository;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.service.TeamService;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

import static com.torrotro.deployit.checks.Checks.checkArgument;
import static com.torrotro.xlrelease.security.XLReleasePermissions.EDIT_TEMPLATE;
import static com.torrotro.xlrelease.security.XLReleasePermissions.VIEW_TEMPLATE;
import static com.torrotro.xlrelease.security.XLReleasePermissions.getTemplatePermissions;

/**
 * The teams of a template, for the REST API.
 */
@Component
public class TeamFacade {

    private final TeamService teamService;
    private final PermissionChecker permissionChecker;
    private final ReleaseRepository releaseRepository;

    public TeamFacade(TeamService teamService, PermissionChecker permissionChecker, ReleaseRepository releaseRepository) {
        this.teamService = teamService;
        this.permissionChecker = permissionChecker;
        this.releaseRepository = releaseRepository;
    }

    public List<TeamView> getTeams(String templateId) {
        // The template check runs first, so an id that is not a template fails with an argument
        // error rather than a permission error.
        checkIsTemplate(templateId);
        permissionChecker.check(VIEW_TEMPLATE, templateId);
        return teamService.getTeams(templateId).stream().map(TeamView::fromTeam).collect(Collectors.toList());
    }

    /**
     * Replaces the template's teams with the given ones.
     */
    public List<TeamView> setTeams(String templateId, List<TeamView> teamViews) {
        checkIsTemplate(templateId);
        permissionChecker.check(EDIT_TEMPLATE, templateId);
        List<Team> teams = teamViews.stream().map(TeamView::toTeam).collect(Collectors.toList());
        List<String> known = getTemplatePermissions();
        // All teams are validated before `saveTeams`, so one unknown permission rejects the whole
        // set and nothing is stored. For example, team "Ops" granting "foo" fails with "Unknown
        // permission 'foo' in team 'Ops'".
        teams.forEach(team -> team.getPermissions().forEach(permission ->
                checkArgument(known.contains(permission), "Unknown permission '%s' in team '%s'", permission, team.getTeamName())));
        teamService.saveTeams(templateId, teams);
        // Reading back returns what the service actually stored. It also repeats the template and
        // view-permission checks.
        return getTeams(templateId);
    }

    private void checkIsTemplate(String templateId) {
        checkArgument(releaseRepository.isTemplate(templateId), "'%s' is not a template", templateId);
    }
}
