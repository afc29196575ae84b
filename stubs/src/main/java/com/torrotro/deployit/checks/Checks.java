// Stand-in for the platform's argument checks: a failed check throws IllegalArgumentException with a formatted message.
package com.torrotro.deployit.checks;

public final class Checks {

    private Checks() {
    }

    public static void checkArgument(boolean condition, String format, Object... args) {
        if (!condition) {
            throw new IllegalArgumentException(String.format(format, args));
        }
    }
}
