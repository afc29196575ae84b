package com.torrotro.xlrelease.user;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The actor of a change: SYSTEM and LOG_OUTPUT are fixed actors, AUTHENTICATED_USER stands for whoever is signed in
 * on the current thread when the change is applied.
 */
public class User {
    public static final User SYSTEM = new User("SYSTEM");
    public static final User LOG_OUTPUT = new User("LOG_OUTPUT");
    public static final User AUTHENTICATED_USER = new User(null);

    private final String name;

    public User(String name) {
        this.name = name;
    }

    public String getName() {
        if (this == AUTHENTICATED_USER) {
            Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
            return authentication == null ? null : authentication.getName();
        }
        return name;
    }

    @Override
    public String toString() {
        return this == AUTHENTICATED_USER ? "AUTHENTICATED_USER" : name;
    }
}
