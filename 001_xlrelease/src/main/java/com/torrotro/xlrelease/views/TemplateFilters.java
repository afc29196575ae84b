package com.torrotro.xlrelease.views;

import java.util.List;

/**
 * What a template search asks for: a part of the title and tags that every template found carries.
 */
public class TemplateFilters {
    private String title;
    private List<String> tags;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }
}
