package com.torrotro.xlrelease.script;

import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.service.CommentService;

/**
 * Puts a script's output into one comment of its task, appending each part as it comes. Once more than the
 * maximum comment size was sent the comment has been cut off, so later output is left to the log attachment.
 */
public class TruncatingCommentUpdater {

    private final CommentService commentService;
    private final Task task;
    private final int maxCommentSize;
    private String commentId;
    private long sentLength;

    public TruncatingCommentUpdater(CommentService commentService, Task task, int maxCommentSize) {
        this.commentService = commentService;
        this.task = task;
        this.maxCommentSize = maxCommentSize;
    }

    public synchronized void update(String output) {
        if (output.isEmpty() || sentLength > maxCommentSize) {
            return;
        }
        commentId = commentService.appendComment(task, commentId, output);
        sentLength += output.length();
    }
}
