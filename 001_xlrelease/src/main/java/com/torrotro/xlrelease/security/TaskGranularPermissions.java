/*
 * Works out which kinds of task edit a user may make on a release or template. It tests each
 * granular edit permission against the release and turns every granted one into an update
 * directive. getUpdateDirectives is the core, and the other checks build on it and on whether the
 * repository marks the id as a template. Any method that reaches getUpdateDirectives throws
 * PermissionDeniedException when the user holds none of the listed permissions.
 */
package com.torrotro.xlrelease.security;

import com.torrotro.deployit.security.PermissionDeniedException;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.xlrelease.domain.tasks.TaskUpdateDirective;
import com.torrotro.xlrelease.repository.ReleaseRepository;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.torrotro.xlrelease.domain.tasks.TaskUpdateDirective.*;

@Component
public class TaskGranularPermissions {

    private PermissionChecker permissionChecker;
    private ReleaseRepository releaseRepository;

    /**
     * Fixed one-to-one table from permission to directive. toMap fails with IllegalStateException
     * at construction if a permission is listed twice, so each key must appear once.
     */
    private final Map<Permission, TaskUpdateDirective> permissionToUpdateDirective = Stream.of(new Object[][]{
        { XLReleasePermissions.EDIT_RELEASE_TASK, UPDATE_RELEASE_TASK },
        { XLReleasePermissions.EDIT_TEMPLATE, UPDATE_TEMPLATE_TASK },
        { XLReleasePermissions.EDIT_RELEASE_TASK_CONFIGURATION, UPDATE_TASK_CONFIGURATION },
        { XLReleasePermissions.EDIT_TASK_TAGS, UPDATE_TASK_TAGS },
        { XLReleasePermissions.EDIT_RELEASE_TASK_SCRIPT, UPDATE_TASK_SCRIPT },
        { XLReleasePermissions.EDIT_TASK_DATES, UPDATE_TASK_DATES },
        { XLReleasePermissions.EDIT_TASK_FLAG, UPDATE_TASK_FLAG },
        { XLReleasePermissions.EDIT_TASK_DESCRIPTION, UPDATE_TASK_DESCRIPTION_AND_TITLE },
        { XLReleasePermissions.EDIT_RELEASE_FAILURE_HANDLER, UPDATE_TASK_FAILURE_HANDLER },
        { XLReleasePermissions.EDIT_RELEASE_PRECONDITION, UPDATE_TASK_PRECONDITION },
        { XLReleasePermissions.EDIT_TEMPLATE_FAILURE_HANDLER, UPDATE_TEMPLATE_TASK_FAILURE_HANDLER },
        { XLReleasePermissions.EDIT_TEMPLATE_PRECONDITION, UPDATE_TEMPLATE_TASK_PRECONDITION },
        { XLReleasePermissions.EDIT_BLACKOUT, UPDATE_TASK_BLACKOUT_POSTPONE },
    }).collect(Collectors.toMap(data -> (Permission) data[0], data -> (TaskUpdateDirective) data[1]));

    /**
     * Key set of the table, so the permissions tested are exactly those that have a directive.
     */
    private final Set<Permission> allTaskGranularPermissions = permissionToUpdateDirective.keySet();

    @Autowired
    public TaskGranularPermissions(PermissionChecker permissionChecker, ReleaseRepository releaseRepository) {
        this.permissionChecker = permissionChecker;
        this.releaseRepository = releaseRepository;
    }

    /**
     * Throws instead of returning false when the user holds no granular permission at all, because
     * getUpdateDirectives rejects an empty set.
     */
    public boolean hasEditTaskConfigurationGranularPermission(String releaseId) {
        return getUpdateDirectives(releaseId).contains(UPDATE_TASK_CONFIGURATION);
    }

    public Set<TaskUpdateDirective> getUpdateDirectives(String releaseId) {
        Set<TaskUpdateDirective> directives = this.allTaskGranularPermissions.stream()
                .filter(permission -> permissionChecker.hasPermission(permission, releaseId))
                .map(permissionToUpdateDirective::get)
                .collect(Collectors.toSet());

        // An empty set means the user may edit nothing on this release, so it is refused here
        // rather than returned.
        if(directives.isEmpty()) {
            throw PermissionDeniedException.withMessage("You are not allowed to edit tasks of this release.");
        }

        return directives;

    }

    public boolean hasDirectiveToUpdateAllProperties(String releaseId) {
        return this.hasDirectiveToUpdateAllProperties(releaseId, getUpdateDirectives(releaseId));
    }


    /**
     * A template needs the template-task directive and a release needs the release-task directive,
     * so {UPDATE_RELEASE_TASK} on a template gives false. Null or empty directives also give
     * false, though the template lookup still runs first.
     */
    public boolean hasDirectiveToUpdateAllProperties(String releaseId, Set<TaskUpdateDirective> directives) {
        boolean isTemplate = releaseRepository.isTemplate(releaseId);
        boolean isDefinedAndNotEmpty = directives != null && !directives.isEmpty();
        return isDefinedAndNotEmpty &&
                ((isTemplate && directives.contains(UPDATE_TEMPLATE_TASK)) ||
                        (!isTemplate && directives.contains(UPDATE_RELEASE_TASK)));
    }

    public void checkHasEditTaskOrEditTaskConfiguration(String releaseId) {
        boolean isTemplate = releaseRepository.isTemplate(releaseId);
        Permission permission = isTemplate ? XLReleasePermissions.EDIT_TEMPLATE : XLReleasePermissions.EDIT_RELEASE_TASK;
        // With neither the broad edit permission nor any granular one, the generic
        // PermissionDeniedException from getUpdateDirectives surfaces first. forPermission is
        // thrown only when some granular permissions are held but not the configuration one.
        if (!permissionChecker.hasPermission(permission, releaseId)
                && !this.hasEditTaskConfigurationGranularPermission(releaseId)) {
            throw PermissionDeniedException.forPermission(permission, releaseId);
        }
    }


}
