// Stand-in for the platform's permission error: thrown when the current user lacks a permission.
package com.torrotro.deployit.security;

import com.torrotro.deployit.security.permission.Permission;

public class PermissionDeniedException extends RuntimeException {

    public PermissionDeniedException(String message) {
        super(message);
    }

    public static PermissionDeniedException withMessage(String message) {
        return new PermissionDeniedException(message);
    }

    public static PermissionDeniedException forPermission(Permission permission, String id) {
        return new PermissionDeniedException(String.format("You do not have %s permission on %s", permission, id));
    }
}
