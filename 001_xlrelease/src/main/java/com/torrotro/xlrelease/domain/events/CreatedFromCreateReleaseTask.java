package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.CreateReleaseTask;

/**
 * Says a release was created by a create-release task, from which template.
 */
public record CreatedFromCreateReleaseTask(CreateReleaseTask task, String templateId) {
}
