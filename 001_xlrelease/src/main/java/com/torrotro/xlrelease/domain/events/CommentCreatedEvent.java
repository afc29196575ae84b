/*
 * Carries a task, its new comment, the author and whether to notify.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Comment;
import com.torrotro.xlrelease.domain.Task;

public record CommentCreatedEvent(Task task, Comment comment, String author, boolean sendNotification) {
}
