/*
 * Creates, updates, appends to and deletes task comments, keeping the task's comment list, the
 * CommentRepository and the event bus in step. Every text write goes through CommentServiceHelper
 * with the task's maximum comment size, one of the prefix constants and the shared suffix. A
 * change loads the stored comment, captures a clone as the original, changes the text, then
 * persists it and publishes an event that carries both versions.
 */
package com.torrotro.xlrelease.service;

import com.codahale.metrics.annotation.Timed;
import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.builder.CommentBuilder;
import com.torrotro.xlrelease.domain.Comment;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.events.CommentCreatedEvent;
import com.torrotro.xlrelease.domain.events.CommentDeletedEvent;
import com.torrotro.xlrelease.domain.events.CommentUpdatedEvent;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.repository.CiCloneHelper;
import com.torrotro.xlrelease.repository.CommentRepository;
import com.torrotro.xlrelease.user.User;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

import scala.jdk.javaapi.CollectionConverters;

@Repository
public class CommentService {

    /**
     * appendComment uses this prefix for comments built from script output; the manual prefix
     * below serves user-created and edited comments. Each %n becomes the platform line separator
     * when the constant is built.
     */
    public static final String COMMENT_PREFIX_SCRIPT = String.format("This comment was too long and has been cut off at the end. See the `script_output.log` attachment for the full log.%n%n---%n%n");

    public static final String COMMENT_PREFIX_MANUAL = String.format("This comment was too long and has been cut off at the end.%n%n---%n%n");

    public static final String COMMENT_SUFFIX = String.format("%n%n---%n%n[...truncated...]");

    private static final Logger logger = LoggerFactory.getLogger(CommentService.class);

    private final CiIdService ciIdService;

    private final XLReleaseEventBus eventBus;

    private final CommentRepository commentRepository;

    @Autowired
    public CommentService(CiIdService ciIdService, XLReleaseEventBus eventBus, CommentRepository commentRepository) {
        this.ciIdService = ciIdService;
        this.eventBus = eventBus;
        this.commentRepository = commentRepository;
    }

    @Timed
    public Comment create(Task task, Comment comment) {
        // Only the text and author of the given comment are used; it gets a fresh id and creation
        // date and never requests a notification.
        return createComment(task, comment.getText(), comment.getAuthor(), false, COMMENT_PREFIX_MANUAL);
    }

    @Timed
    public Comment create(Task task, String text, User author, boolean sendNotification) {
        return createComment(task, text, author, sendNotification, COMMENT_PREFIX_MANUAL);
    }

    @Timed
    public Comment update(Task task, String commentId, String text) {
        Comment comment = commentRepository.findById(commentId);
        // The clone is captured before the text changes and is passed as the original to
        // task.updateComment and CommentUpdatedEvent.
        Comment original = CiCloneHelper.cloneCi(comment);

        int maxCommentSize = task.getMaxCommentSize();

        // If the text is unchanged, the write and the event are skipped and the stored comment is
        // returned. text must be non-null, or equals throws.
        if(!text.equals(comment.getText())) {
            CommentServiceHelper.updateCommentText(comment, text, maxCommentSize, COMMENT_PREFIX_MANUAL, COMMENT_SUFFIX);

            task.updateComment(original, comment);
            commentRepository.update(comment.getId(), comment.getText());
            eventBus.publish(new CommentUpdatedEvent(task, original, comment));
        }
        return comment;
    }

    @Timed
    public String appendComment(Task task, String commentId, String commentText) {
        String updatedCommentId = commentId;
        try {
            int maxCommentSize = task.getMaxCommentSize();
            // With no id yet, a new comment authored as LOG_OUTPUT is created and its id returned,
            // so a caller that passes the id back appends later output to the same comment.
            if (Strings.isBlank(updatedCommentId)) {
                Comment comment = createComment(task, commentText, User.LOG_OUTPUT, false, COMMENT_PREFIX_SCRIPT);
                updatedCommentId = comment.getId();
            } else {
                Comment comment = commentRepository.findById(updatedCommentId);
                Comment original = CiCloneHelper.cloneCi(comment);
                CommentServiceHelper.appendCommentText(comment, commentText, maxCommentSize, COMMENT_PREFIX_SCRIPT, COMMENT_SUFFIX);
                task.updateComment(original, comment);
                commentRepository.update(comment.getId(), comment.getText());
                eventBus.publish(new CommentUpdatedEvent(task, original, comment));
            }
        }
        catch (Exception exception) {
            // An Exception is logged here and goes no further, and the id held so far is returned
            // to the caller.
            logger.warn("Unable to update XL Release task: '{}'", task.getId(), exception);
        }
        return updatedCommentId;
    }

    private Comment createComment(Task task, String commentText, User author, boolean sendNotification, String commentPrefix) {
        // This is a reference comparison: only the SYSTEM user maps to a null author, and every
        // other user is recorded by name.
        String commentAuthor = author == User.SYSTEM ? null : author.getName();
        return createComment(task, commentText, commentAuthor, sendNotification, commentPrefix);
    }

    private Comment createComment(Task task, String commentText, String commentAuthor, boolean sendNotification, String commentPrefix) {
        // The steps run in order: build, add to the task's list, persist, publish. The event
        // carries the author string and the notification flag.
        Comment comment = buildComment(task, commentText, commentAuthor, new Date(), commentPrefix, COMMENT_SUFFIX);

        task.getComments().add(comment);

        logger.debug("Creating comment: {}", comment);

        commentRepository.create(comment);

        eventBus.publish(new CommentCreatedEvent(task, comment, commentAuthor,sendNotification));

        return comment;
    }
    
    /**
     * The comment is built but not saved or added to a task. Its id is generated under the task's
     * id, and its text is set by appending to the empty comment under the same limit as later
     * appends.
     */
    public Comment buildComment(Task task, String commentText, String author, Date creationDate, String prefix, String suffix ) {        
        int maxCommentSize = task.getMaxCommentSize();
        Comment comment = CommentBuilder.newComment()
                .withId(ciIdService.getUniqueId(Type.valueOf(Comment.class), task.getId()))
                .withCreationDate(creationDate)
                .withLimit(maxCommentSize)
                .withAuthor(author)
                .build();
        
        CommentServiceHelper.appendCommentText(comment, commentText, maxCommentSize, prefix, suffix);
        return comment;    
    }

    public void decorate(Task task) {
        commentRepository.decorate(task);
    }

    public List<Comment> findByTask(String taskId) {
        // The repository returns a Scala collection, which asJava wraps as a java.util.List.
        return CollectionConverters.asJava(commentRepository.findByTask(taskId));
    }

    @Timed
    public void delete(Task task, String commentId) {
        Comment comment = commentRepository.findById(commentId);
        // The comment is loaded first, so the delete event carries the removed comment.
        commentRepository.delete(comment);
        eventBus.publish(new CommentDeletedEvent(task, comment));
    }
}
