/*
 * Holds one page of release search results as full views; page is a boxed Long that can be null,
 * and both values are fixed at construction.
 */
package com.torrotro.xlrelease.views;

import java.util.List;

public class ReleaseSearchView {
    private final Long page;
    private final List<ReleaseFullView> releases;

    public ReleaseSearchView(Long page, List<ReleaseFullView> releases) {
        this.page = page;
        this.releases = releases;
    }

    public Long getPage() {
        return page;
    }

    public List<ReleaseFullView> getReleases() {
        return releases;
    }
}
