package com.torrotro.xlrelease.json;

/**
 * Names of JSON members that the import and export code reads.
 */
public class JsonKeys {
    private static final String EXTENSIONS = "extensions";
    private static final String TILES = "tiles";

    public static String extensions() {
        return EXTENSIONS;
    }

    public static String tiles() {
        return TILES;
    }
}
