/*
 * Carries a started release and the create-release task that started it.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.CreateReleaseTask;
import com.torrotro.xlrelease.domain.Release;

public record ReleaseStartedFromCreateReleaseTaskEvent(CreateReleaseTask task, Release release) {
}
