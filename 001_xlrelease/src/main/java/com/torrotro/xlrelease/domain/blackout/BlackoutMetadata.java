package com.torrotro.xlrelease.domain.blackout;

/**
 * Name of the release metadata that holds the blackout periods a release must respect.
 */
public class BlackoutMetadata {
    private static final String BLACKOUT = "blackout";

    public static String BLACKOUT() {
        return BLACKOUT;
    }
}
