/*
 * Pairs the search results for live releases with those for archived releases, each paged on its
 * own.
 */
package com.torrotro.xlrelease.search;

public class ReleaseFullSearchResult {
    private ReleaseSearchResult live;
    private ReleaseSearchResult archived;

    /**
     * Builds a result with no hits in either part while keeping the requested page number for
     * each, as in empty(2, 0).
     */
    public static ReleaseFullSearchResult empty(long currentPage, long archivedPage) {
        return new ReleaseFullSearchResult(ReleaseSearchResult.empty(currentPage), ReleaseSearchResult.empty(archivedPage));
    }

    public ReleaseFullSearchResult(ReleaseSearchResult live, ReleaseSearchResult archived) {
        this.live = live;
        this.archived = archived;
    }

    public ReleaseSearchResult getLive() {
        return live;
    }

    public ReleaseSearchResult getArchived() {
        return archived;
    }
}
