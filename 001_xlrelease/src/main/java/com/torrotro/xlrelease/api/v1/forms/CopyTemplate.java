/*
 * Holds the title and description for a template copy. `hasTitle` treats a null or whitespace-only
 * title as none.
 */
package com.torrotro.xlrelease.api.v1.forms;

/**
 * Title and description of the copy of a template.
 */
public class CopyTemplate {
    private String title;
    private String description;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * A title of "  " gives false, the same as null.
     */
    public boolean hasTitle() {
        return title != null && !title.trim().isEmpty();
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
