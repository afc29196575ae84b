/*
 * Carries a task with its comment before and after the edit.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Comment;
import com.torrotro.xlrelease.domain.Task;

public record CommentUpdatedEvent(Task task, Comment original, Comment updated) {
}
