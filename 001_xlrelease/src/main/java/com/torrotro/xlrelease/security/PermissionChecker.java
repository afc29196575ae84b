/*
 * Decides from the Spring Security context of the current thread whether the signed-in user may
 * act on a template, release or folder, and throws PermissionDeniedException where a check fails.
 * An item check gathers the teams stored on the item's id and on each parent id, keeps those the
 * user belongs to by username or authority, and unions their permission names. The repository is
 * used only to tell templates from releases when a check picks its permission by the item's kind.
 */
package com.torrotro.xlrelease.security;

import com.torrotro.deployit.security.PermissionDeniedException;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Team;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.ReleaseRepository;
import com.torrotro.xlrelease.service.TeamService;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

import static com.torrotro.xlrelease.security.XLReleasePermissions.CREATE_RELEASE;
import static com.torrotro.xlrelease.security.XLReleasePermissions.EDIT_RELEASE;
import static com.torrotro.xlrelease.security.XLReleasePermissions.EDIT_TEMPLATE;
import static com.torrotro.xlrelease.security.XLReleasePermissions.VIEW_RELEASE;
import static com.torrotro.xlrelease.security.XLReleasePermissions.VIEW_TEMPLATE;

/**
 * What the signed-in user may do. The admin role holds every permission; anyone else holds what the teams of the
 * item or of the folders above it grant to their username or to one of their authorities. Global permissions are
 * the admin's alone.
 */
@Component
public class PermissionChecker {

    private static final String ADMIN_AUTHORITY = "ROLE_ADMIN";
    private static final String ROLE_PREFIX = "ROLE_";

    /**
     * Maps a view permission to the edit permission that also grants it, so a user whose teams
     * hold template#edit passes a template#view check; only these two pairs exist.
     */
    private static final Map<Permission, Permission> IMPLIED_BY = Map.of(VIEW_TEMPLATE, EDIT_TEMPLATE, VIEW_RELEASE, EDIT_RELEASE);

    private final TeamService teamService;
    private final ReleaseRepository releaseRepository;

    public PermissionChecker(TeamService teamService, ReleaseRepository releaseRepository) {
        this.teamService = teamService;
        this.releaseRepository = releaseRepository;
    }

    /**
     * A missing authentication, one marked as not authenticated and Spring's anonymous token all
     * count as signed out; isAdmin and getUserTeams check this before reading the authentication.
     */
    public boolean isNotAuthenticated() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        return authentication == null || !authentication.isAuthenticated() || authentication instanceof AnonymousAuthenticationToken;
    }

    /**
     * The permission argument is not consulted: the answer is true only for the admin, for every
     * permission.
     */
    public boolean hasGlobalPermission(Permission permission) {
        return isAdmin();
    }

    public boolean hasPermission(Permission permission, Release release) {
        return hasPermission(permission, release.getId());
    }

    /**
     * The admin returns before any team lookup. Otherwise, asking VIEW_RELEASE on a release whose
     * team grants only release#edit finds no release#view name, then finds EDIT_RELEASE in
     * IMPLIED_BY and returns true.
     */
    public boolean hasPermission(Permission permission, String id) {
        if (isAdmin()) {
            return true;
        }
        Set<String> granted = getGrantedPermissionNames(id);
        Permission implying = IMPLIED_BY.get(permission);
        return granted.contains(permission.getPermissionName()) || implying != null && granted.contains(implying.getPermissionName());
    }

    /**
     * Relies on the global check, so for a non-admin this throws whatever the permission is.
     */
    public void check(Permission permission) {
        if (!hasGlobalPermission(permission)) {
            throw PermissionDeniedException.withMessage(String.format("You do not have %s permission", permission));
        }
    }

    public void check(Permission permission, String id) {
        if (!hasPermission(permission, id)) {
            throw PermissionDeniedException.forPermission(permission, id);
        }
    }

    public void checkView(Release release) {
        check(release.isTemplate() ? VIEW_TEMPLATE : VIEW_RELEASE, release.getId());
    }

    /**
     * Picks the template or release permission by what the repository reports, then checks it
     * against the teams on the given id and its parents.
     */
    public void checkView(String id) {
        check(isTemplate(id) ? VIEW_TEMPLATE : VIEW_RELEASE, id);
    }

    public void checkEdit(String id) {
        check(isTemplate(id) ? EDIT_TEMPLATE : EDIT_RELEASE, id);
    }

    public void checkIsAllowedToViewTemplate(String templateId) {
        check(VIEW_TEMPLATE, templateId);
    }

    public void checkIsAllowedToCreateReleaseFromTemplate(String templateId) {
        check(CREATE_RELEASE, templateId);
    }

    /**
     * Creating a release uses the same permission name whether the id is a template or a folder;
     * the teams found along that id's chain decide.
     */
    public void checkIsAllowedToCreateReleaseInFolder(String folderId) {
        check(CREATE_RELEASE, folderId);
    }

    /**
     * The names of the permissions the user holds on the item, those implied by an edit permission included.
     */
    public List<String> getPermissionNames(String id) {
        // The admin gets every template# and release# name, but not the global or folder ones,
        // whatever the item.
        if (isAdmin()) {
            return XLReleasePermissions.getTemplatePermissions();
        }
        Set<String> granted = getGrantedPermissionNames(id);
        // Adds each view name whose edit name is granted; the LinkedHashSet keeps one copy of a
        // name and the order in which names were first seen.
        IMPLIED_BY.forEach((implied, implying) -> {
            if (granted.contains(implying.getPermissionName())) {
                granted.add(implied.getPermissionName());
            }
        });
        return new ArrayList<>(granted);
    }

    /**
     * The teams of the item and of the folders above it that the user belongs to.
     */
    public List<Team> getUserTeams(String id) {
        // Read up front because isMember needs it for every team; when signed out no team is
        // looked up and an empty list is returned.
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (isNotAuthenticated()) {
            return new ArrayList<>();
        }
        List<Team> teams = new ArrayList<>();
        // Teams are stored on templates, releases and folders, so every id from the item up to the root is asked.
        for (String containerId = id; containerId != null; containerId = Ids.getParentId(containerId)) {
            teamService.getTeams(containerId).stream()
                    .filter(team -> isMember(team, authentication))
                    .forEach(teams::add);
        }
        return teams;
    }

    /**
     * Names granted by several teams collapse in the set; the set is mutable, which
     * getPermissionNames needs when adding implied names.
     */
    private Set<String> getGrantedPermissionNames(String id) {
        return getUserTeams(id).stream()
                .flatMap(team -> team.getPermissions().stream())
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private boolean isAdmin() {
        return !isNotAuthenticated() && SecurityContextHolder.getContext().getAuthentication().getAuthorities().stream()
                .anyMatch(authority -> ADMIN_AUTHORITY.equals(authority.getAuthority()));
    }

    /**
     * The repository is asked with the id that Ids.releaseIdFrom derives, not with the given id
     * itself.
     */
    private boolean isTemplate(String id) {
        return releaseRepository.isTemplate(Ids.releaseIdFrom(id));
    }

    /**
     * A team role matches an authority of the same name, with or without the "ROLE_" prefix that Spring Security
     * (and its LDAP group mapping) puts on authorities.
     */
    private static boolean isMember(Team team, Authentication authentication) {
        if (team.getMembers().stream().anyMatch(member -> member.equalsIgnoreCase(authentication.getName()))) {
            return true;
        }
        // Case is ignored throughout: a member listed as "OPS" matches the login "ops", and a team
        // role "deployers" matches the authority "ROLE_DEPLOYERS" through the prefixed comparison.
        return authentication.getAuthorities().stream()
                .map(GrantedAuthority::getAuthority)
                .anyMatch(authority -> team.getRoles().stream()
                        .anyMatch(role -> authority.equalsIgnoreCase(role) || authority.equalsIgnoreCase(ROLE_PREFIX + role)));
    }
}
