package com.torrotro.xlrelease.views;

/**
 * A user as views show one; full name and email are null when the user has no profile.
 */
public class UserView {
    private final String username;
    private final String fullName;
    private final String email;

    public UserView(String username, String fullName, String email) {
        this.username = username;
        this.fullName = fullName;
        this.email = email;
    }

    public String getUsername() {
        return username;
    }

    public String getFullName() {
        return fullName;
    }

    public String getEmail() {
        return email;
    }
}
