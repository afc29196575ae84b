package com.torrotro.xlrelease.service;

import com.torrotro.deployit.booter.local.utils.Strings;

/**
 * How a user is named to others.
 */
public final class UserInfoResolver {

    private UserInfoResolver() {
    }

    public static String getFullNameOrUsernameOf(String username, String fullName) {
        return Strings.isBlank(fullName) ? username : fullName;
    }
}
