/*
 * Holds an e-mail and a full name with a found flag; a lookup that misses returns the shared
 * NOT_FOUND, whose fields are null.
 */
package com.torrotro.xlrelease.principaldata;

/**
 * What a user directory knows of a user.
 */
public class UserData {

    public static final UserData NOT_FOUND = new UserData(null, null, false);

    private final String email;
    private final String fullName;
    private final boolean found;

    /**
     * This constructor always marks the user found, even when both values are null.
     */
    public UserData(String email, String fullName) {
        this(email, fullName, true);
    }

    private UserData(String email, String fullName, boolean found) {
        this.email = email;
        this.fullName = fullName;
        this.found = found;
    }

    public String getEmail() {
        return email;
    }

    public String getFullName() {
        return fullName;
    }

    public boolean isFound() {
        return found;
    }
}
