/*
 * Carries a new release and the create-release task record of its source.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Release;

public record ReleaseCreatedEvent(Release release, CreatedFromCreateReleaseTask source) {
}
