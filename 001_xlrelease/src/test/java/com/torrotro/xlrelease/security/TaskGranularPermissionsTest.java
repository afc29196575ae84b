/*
 * Tests which task-update directives a user gets from permissions granted on one release. Each
 * test instance creates its own template and a release from it through REST. The test signs in as
 * carl, then regrants one permission set after another and checks both the directives and the
 * permission checks after each step.
 */
package com.torrotro.xlrelease.security;

import com.torrotro.deployit.security.PermissionDeniedException;
import com.torrotro.xlrelease.domain.Team;
import com.torrotro.xlrelease.service.TeamService;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

import static com.torrotro.xlrelease.TestServer.*;
import static com.torrotro.xlrelease.domain.tasks.TaskUpdateDirective.*;
import static org.junit.jupiter.api.Assertions.*;

class TaskGranularPermissionsTest {

    private final TaskGranularPermissions permissions = bean(TaskGranularPermissions.class);
    private final String template = json(admin("POST", "/api/v1/templates", "{\"status\":\"TEMPLATE\",\"title\":\"T\"}")).get("id").asText();
    /**
     * Field initialisers run for each test instance, so every test gets a new template and
     * release.
     */
    private final String release = json(admin("POST", "/api/v1/templates/" + template + "/create", "{\"releaseTitle\":\"R\"}")).get("id").asText();

    @AfterEach
    void signOut() {
        // Clears the sign-in so later tests do not run as carl.
        SecurityContextHolder.clearContext();
    }

    private void grant(String... names) {
        Team team = new Team();
        team.setMembers(List.of("carl"));
        team.setPermissions(List.of(names));
        bean(TeamService.class).saveTeams(release, List.of(team));
    }

    @Test
    void directivesFollowTheGrantedPermissions() {
        // carl signs in with no authorities and no team yet, so asking for directives throws.
        SecurityContextHolder.getContext().setAuthentication(new TestingAuthenticationToken("carl", null, List.of()));
        assertEquals("You are not allowed to edit tasks of this release.",
                assertThrows(PermissionDeniedException.class, () -> permissions.getUpdateDirectives(release)).getMessage());
        grant("release#edit_task_tags", "release#edit_task_configuration");
        assertEquals(Set.of(UPDATE_TASK_TAGS, UPDATE_TASK_CONFIGURATION), permissions.getUpdateDirectives(release));
        assertFalse(permissions.hasDirectiveToUpdateAllProperties(release));
        permissions.checkHasEditTaskOrEditTaskConfiguration(release);
        grant("release#edit_task_tags");
        assertThrows(PermissionDeniedException.class, () -> permissions.checkHasEditTaskOrEditTaskConfiguration(release));
        grant("release#edit_task");
        assertTrue(permissions.hasDirectiveToUpdateAllProperties(release));
        permissions.checkHasEditTaskOrEditTaskConfiguration(release);
        // UPDATE_TEMPLATE_TASK counts for the template but not for the release.
        assertTrue(permissions.hasDirectiveToUpdateAllProperties(template, Set.of(UPDATE_TEMPLATE_TASK)));
        assertFalse(permissions.hasDirectiveToUpdateAllProperties(release, Set.of(UPDATE_TEMPLATE_TASK)));
    }
}
