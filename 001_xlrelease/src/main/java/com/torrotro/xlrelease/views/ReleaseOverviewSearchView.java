/*
 * Holds one page of release search results as overview views; the page number is a boxed Long that
 * can be null, and both values are fixed at construction.
 */
package com.torrotro.xlrelease.views;

import java.util.List;

public class ReleaseOverviewSearchView {
    private final Long page;
    private final List<ReleaseOverviewView> releases;

    public ReleaseOverviewSearchView(Long page, List<ReleaseOverviewView> releases) {
        this.page = page;
        this.releases = releases;
    }

    public Long getPage() {
        return page;
    }

    public List<ReleaseOverviewView> getReleases() {
        return releases;
    }
}
