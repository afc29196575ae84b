package com.torrotro.xlrelease.service;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.query.ResolveOptions;

import org.springframework.stereotype.Service;

/**
 * Titles of releases that a view refers to by id; null when there is no id or the release is gone.
 */
@Service
public class ReleaseTitleResolver {

    private final ReleaseService releaseService;

    public ReleaseTitleResolver(ReleaseService releaseService) {
        this.releaseService = releaseService;
    }

    public String getReleaseTitle(String releaseId) {
        if (Ids.isNullId(releaseId)) {
            return null;
        }
        try {
            return releaseService.findById(releaseId, ResolveOptions.MINIMAL()).getTitle();
        } catch (NotFoundException e) {
            return null;
        }
    }

    public String getReleaseTitleFromChild(String childId) {
        return Ids.isNullId(childId) ? null : getReleaseTitle(Ids.releaseIdFrom(childId));
    }
}
