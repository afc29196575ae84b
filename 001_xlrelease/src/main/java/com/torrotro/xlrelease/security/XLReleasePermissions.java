/*
 * Declares each permission a team can hold as a Permission built from a prefix#action name, and
 * lists them in ALL so that getTemplatePermissions can derive the names a template team may hold.
 * PermissionChecker compares these names with the names teams hold, so changing a string changes
 * which grants match.
 */
package com.torrotro.xlrelease.security;

import com.torrotro.deployit.security.permission.Permission;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The permissions a team can hold. "template#" and "release#" ones are granted on a template (and reach the
 * releases created from it), a release or a folder; "global#" ones belong to the admin.
 */
public final class XLReleasePermissions {

    /**
     * The view and edit pairs of templates and releases are linked in
     * PermissionChecker.IMPLIED_BY; no other constant implies another there.
     */
    public static final Permission VIEW_TEMPLATE = new Permission("template#view");
    public static final Permission EDIT_TEMPLATE = new Permission("template#edit");
    public static final Permission CREATE_TEMPLATE = new Permission("template#create");
    public static final Permission EDIT_TEMPLATE_FAILURE_HANDLER = new Permission("template#edit_failure_handler");
    public static final Permission EDIT_TEMPLATE_PRECONDITION = new Permission("template#edit_precondition");

    public static final Permission CREATE_RELEASE = new Permission("release#create");
    public static final Permission VIEW_RELEASE = new Permission("release#view");
    public static final Permission EDIT_RELEASE = new Permission("release#edit");
    public static final Permission START_RELEASE = new Permission("release#start");
    public static final Permission EDIT_RELEASE_TASK = new Permission("release#edit_task");
    public static final Permission EDIT_RELEASE_TASK_CONFIGURATION = new Permission("release#edit_task_configuration");
    public static final Permission EDIT_TASK_TAGS = new Permission("release#edit_task_tags");
    public static final Permission EDIT_RELEASE_TASK_SCRIPT = new Permission("release#edit_task_script");
    public static final Permission EDIT_TASK_DATES = new Permission("release#edit_task_dates");
    public static final Permission EDIT_TASK_FLAG = new Permission("release#edit_task_flag");
    public static final Permission EDIT_TASK_DESCRIPTION = new Permission("release#edit_task_description");
    public static final Permission EDIT_RELEASE_FAILURE_HANDLER = new Permission("release#edit_failure_handler");
    public static final Permission EDIT_RELEASE_PRECONDITION = new Permission("release#edit_precondition");
    public static final Permission EDIT_BLACKOUT = new Permission("release#edit_blackout");

    /**
     * Neither of these names starts with template# or release#, so getTemplatePermissions leaves
     * both out, and the admin's name list in PermissionChecker does not contain them.
     */
    public static final Permission EDIT_GLOBAL_VARIABLES = new Permission("global#edit_variables");
    public static final Permission EDIT_FOLDER_VARIABLES = new Permission("folder#edit_variables");

    /**
     * A constant left out of this list is never returned by getTemplatePermissions, even when its
     * name has the right prefix; List.of makes the list unmodifiable.
     */
    private static final List<Permission> ALL = List.of(VIEW_TEMPLATE, EDIT_TEMPLATE, CREATE_TEMPLATE,
            EDIT_TEMPLATE_FAILURE_HANDLER, EDIT_TEMPLATE_PRECONDITION, CREATE_RELEASE, VIEW_RELEASE, EDIT_RELEASE,
            START_RELEASE, EDIT_RELEASE_TASK, EDIT_RELEASE_TASK_CONFIGURATION, EDIT_TASK_TAGS, EDIT_RELEASE_TASK_SCRIPT,
            EDIT_TASK_DATES, EDIT_TASK_FLAG, EDIT_TASK_DESCRIPTION, EDIT_RELEASE_FAILURE_HANDLER,
            EDIT_RELEASE_PRECONDITION, EDIT_BLACKOUT, EDIT_GLOBAL_VARIABLES, EDIT_FOLDER_VARIABLES);

    /**
     * Private constructor: the class holds only constants and a static method.
     */
    private XLReleasePermissions() {
    }

    /**
     * The names of the permissions a team of a template can hold.
     */
    public static List<String> getTemplatePermissions() {
        // Keeps the order of ALL: of its 21 constants, the 19 with template# or release# names
        // remain, in declaration order, in a new list built on each call.
        return ALL.stream()
                .map(Permission::getPermissionName)
                .filter(name -> name.startsWith("template#") || name.startsWith("release#"))
                .collect(Collectors.toList());
    }
}
