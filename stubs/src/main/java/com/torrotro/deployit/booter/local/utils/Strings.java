// Stand-in for the platform's string helpers: blank checks and a default for empty strings.
package com.torrotro.deployit.booter.local.utils;

public final class Strings {

    private Strings() {
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    public static String defaultIfEmpty(String s, String defaultValue) {
        return s == null || s.isEmpty() ? defaultValue : s;
    }
}
