/*
 * Holds one page of search hits as the list of releases found and the number of the page they came
 * from; empty gives a page with no releases.
 */
package com.torrotro.xlrelease.search;

import com.torrotro.xlrelease.domain.Release;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of releases or templates found by a search.
 */
public class ReleaseSearchResult {
    private final List<Release> releases;
    private final Long page;

    public ReleaseSearchResult(List<Release> releases, Long page) {
        this.releases = releases;
        this.page = page;
    }

    /**
     * The list is a new ArrayList, so a caller may add releases to an empty result; the primitive
     * page is boxed into the Long field.
     */
    public static ReleaseSearchResult empty(long page) {
        return new ReleaseSearchResult(new ArrayList<>(), page);
    }

    public List<Release> getReleases() {
        return releases;
    }

    public Long getPage() {
        return page;
    }
}
