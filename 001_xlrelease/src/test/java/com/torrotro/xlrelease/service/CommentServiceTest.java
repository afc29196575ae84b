/*
 * Tests CommentService from the shared test server on one task: create, update, append and delete,
 * with the events they publish, and the cutting of over-long texts. The initializer gives each
 * test instance its own task id. For each event whose text contains that id, it records the
 * character at index 7 of the event class's simple name. texts() reads the comments back as author
 * and text.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.user.User;

import java.util.List;

import org.junit.jupiter.api.Test;

import static com.torrotro.xlrelease.TestServer.bean;
import static com.torrotro.xlrelease.service.CommentService.*;
import static org.junit.jupiter.api.Assertions.*;

class CommentServiceTest {

    private final CommentService comments = bean(CommentService.class);
    private final Task task = new Task();
    private final StringBuilder events = new StringBuilder();

    {
        task.setId("Applications/Release1/Phase1/Task" + System.nanoTime());
        bean(XLReleaseEventBus.class).subscribe(Object.class,
                event -> events.append(event.toString().contains(task.getId()) ? event.getClass().getSimpleName().charAt(7) : ""));
    }

    private List<String> texts() {
        return comments.findByTask(task.getId()).stream().map(comment -> comment.getAuthor() + " " + comment.getText()).toList();
    }

    @Test
    void commentsAreCreatedUpdatedAppendedAndDeletedWithEvents() {
        var comment = comments.create(task, "hi", new User("al"), false);
        var system = comments.create(task, "sys", User.SYSTEM, false).getId();
        comments.update(task, system, "sys");
        comments.update(task, system, "new");
        // Appending to an empty output creates a comment (the C after the update's U) and returns
        // its id. Appending with that id extends the same comment (the next U), so the text
        // becomes "ab" and the id stays the same.
        var output = comments.appendComment(task, "", "a");
        assertEquals(output, comments.appendComment(task, output, "b"));
        assertEquals(List.of("al hi", "null new", "LOG_OUTPUT ab"), texts());
        comments.delete(task, comment.getId());
        assertEquals(2, texts().size());
        // Created, Updated, Deleted
        assertEquals("CCUCUD", events.toString());
    }

    @Test
    void textsPastTheMaximumSizeAreCut() {
        task.setMaxCommentSize(300);
        var text = "x".repeat(400);
        // The expected text is exactly 300 long: prefix plus 400 x's, cut to 300 minus the suffix
        // length, then the suffix.
        assertEquals((COMMENT_PREFIX_MANUAL + text).substring(0, 300 - COMMENT_SUFFIX.length()) + COMMENT_SUFFIX,
                comments.create(task, text, User.SYSTEM, false).getText());
    }
}
