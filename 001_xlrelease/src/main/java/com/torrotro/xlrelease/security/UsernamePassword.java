package com.torrotro.xlrelease.security;

/**
 * The credentials a script runs with.
 */
public record UsernamePassword(String username, String password) {

    public static UsernamePassword apply(String username, String password) {
        return new UsernamePassword(username, password);
    }
}
