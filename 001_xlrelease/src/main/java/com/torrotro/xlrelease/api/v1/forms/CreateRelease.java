package com.torrotro.xlrelease.api.v1.forms;

import java.util.HashMap;
import java.util.Map;

/**
 * What a release created from a template gets: its title, the folder it goes to, and values for the template's
 * variables, by "${key}".
 */
public class CreateRelease {
    private String releaseTitle;
    private String folderId;
    private Map<String, Object> variables = new HashMap<>();

    public String getReleaseTitle() {
        return releaseTitle;
    }

    public void setReleaseTitle(String releaseTitle) {
        this.releaseTitle = releaseTitle;
    }

    public String getFolderId() {
        return folderId;
    }

    public void setFolderId(String folderId) {
        this.folderId = folderId;
    }

    public Map<String, Object> getVariables() {
        return variables;
    }

    public void setVariables(Map<String, Object> variables) {
        this.variables = variables;
    }
}
