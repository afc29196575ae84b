/*
 * Registered under the name "security". When applied, it asks PermissionChecker for the signed-in
 * user's permission names and teams on the release, and puts them as an EffectiveSecurity into the
 * release's metadata map.
 */
package com.torrotro.xlrelease.api.internal;

import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Team;
import com.torrotro.xlrelease.security.PermissionChecker;

import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * Puts in the release's metadata what the signed-in user may do on it.
 */
@Component
public class EffectiveSecurityDecorator implements InternalMetadataDecorator {
    private static final String EFFECTIVE_SECURITY = "security";

    private final PermissionChecker permissionChecker;

    public EffectiveSecurityDecorator(PermissionChecker permissionChecker) {
        this.permissionChecker = permissionChecker;
    }

    public static String EFFECTIVE_SECURITY() {
        return EFFECTIVE_SECURITY;
    }

    @Override
    public String name() {
        return EFFECTIVE_SECURITY;
    }

    @Override
    public void decorate(Release release) {
        // Team names are deduplicated in first-seen order: teams named [Ops, Dev, Ops] give [Ops,
        // Dev].
        EffectiveSecurity security = new EffectiveSecurity(permissionChecker.getPermissionNames(release.getId()),
                permissionChecker.getUserTeams(release.getId()).stream().map(Team::getTeamName).distinct().collect(Collectors.toList()));
        // Putting under the same key replaces any earlier value.
        release.get$metadata().put(EFFECTIVE_SECURITY, security);
    }
}
