// Stand-in for the platform's permission: a named permission, equal to every other permission of the same name.
package com.torrotro.deployit.security.permission;

public class Permission {

    private final String permissionName;

    public Permission(String permissionName) {
        this.permissionName = permissionName;
    }

    public String getPermissionName() {
        return permissionName;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Permission && permissionName.equals(((Permission) o).permissionName);
    }

    @Override
    public int hashCode() {
        return permissionName.hashCode();
    }

    @Override
    public String toString() {
        return permissionName;
    }
}
