/*
 * Carries a release with its status before and after a change, so handlers see the transition.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;

public record ReleaseStatusChangedEvent(Release release, ReleaseStatus previousStatus, ReleaseStatus newStatus) {
}
