package com.torrotro.xlrelease.script.security;

import java.security.Permission;

public class ScriptPermissions {

    private static final String CLASS_ACCESS_PREFIX = "accessClass.";

    /**
     * The right of a sandboxed script to see a Java package or class, e.g. "java.util" (the package itself),
     * "java.util.*" (everything in it) or "java.lang.String".
     */
    public static Permission grantedClassAccess(String name) {
        return new RuntimePermission(CLASS_ACCESS_PREFIX + name, null);
    }
}
