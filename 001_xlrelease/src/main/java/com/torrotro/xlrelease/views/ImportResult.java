package com.torrotro.xlrelease.views;

import java.util.List;

/**
 * One imported template: its new id, its title and what the import had to change in it.
 */
public class ImportResult {
    private final String id;
    private final String title;
    private final List<String> warnings;

    public ImportResult(String id, String title, List<String> warnings) {
        this.id = id;
        this.title = title;
        this.warnings = warnings;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public List<String> getWarnings() {
        return warnings;
    }
}
