package com.torrotro.xlrelease.script.security;

import java.security.BasicPermission;

/**
 * A named permission of scripts, which policy entries can grant with wildcards ("accessClass.java.util.*").
 */
public class RuntimePermission extends BasicPermission {

    public RuntimePermission(String name, String actions) {
        super(name, actions);
    }
}
