package com.torrotro.xlrelease.script;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

/**
 * The permissions that sandboxed scripts get beyond the minimal ones, from the classpath resource "script.policy"
 * (a conf/ folder first on the classpath overrides it). Each line grants one permission in the form of a policy
 * file entry, e.g. {@code permission java.net.SocketPermission "example.com:443", "connect";}; lines starting with
 * "#" or "//" are comments. A wrong entry stops the server from starting rather than leaving scripts without it.
 */
@Component
public class ScriptPermissionsProvider {
    private static final String POLICY_RESOURCE = "script.policy";

    private static final Pattern ENTRY = Pattern.compile("permission\\s+([\\w.$]+)\\s+\"([^\"]*)\"(?:\\s*,\\s*\"([^\"]*)\")?\\s*;?");

    private final PermissionCollection permissions;

    public ScriptPermissionsProvider() {
        this.permissions = readPolicy(ScriptPermissionsProvider.class.getClassLoader().getResource(POLICY_RESOURCE));
    }

    public PermissionCollection getScriptPermissions() {
        return permissions;
    }

    private static PermissionCollection readPolicy(URL policy) {
        Permissions permissions = new Permissions();
        if (policy != null) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(policy.openStream(), StandardCharsets.UTF_8))) {
                reader.lines().map(String::trim)
                        .filter(line -> !line.isEmpty() && !line.startsWith("#") && !line.startsWith("//"))
                        .forEach(line -> {
                            Matcher matcher = ENTRY.matcher(line);
                            if (!matcher.matches()) {
                                throw new IllegalStateException(String.format("Not a permission entry in %s: %s", policy, line));
                            }
                            permissions.add(permission(matcher.group(1), matcher.group(2), matcher.group(3)));
                        });
            } catch (IOException e) {
                throw new UncheckedIOException("Unable to read " + policy, e);
            }
        }
        permissions.setReadOnly();
        return permissions;
    }

    /**
     * Made at once: a permission type that the collection already holds would not resolve entries of it later.
     */
    private static Permission permission(String className, String name, String actions) {
        try {
            Class<? extends Permission> type = Class.forName(className).asSubclass(Permission.class);
            try {
                return type.getConstructor(String.class, String.class).newInstance(name, actions);
            } catch (NoSuchMethodException e) {
                return type.getConstructor(String.class).newInstance(name);
            }
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalStateException(String.format("Invalid permission in %s: %s \"%s\"", POLICY_RESOURCE, className, name), e);
        }
    }
}
