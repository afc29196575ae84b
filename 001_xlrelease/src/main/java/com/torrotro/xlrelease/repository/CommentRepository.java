/*
 * Stores comments as JSON trees in lists keyed by parent id, which is the comment id with its last
 * segment removed. Each list is guarded by synchronizing on the list itself. Every read turns
 * trees into new Comment objects, so a change to a returned comment is kept only through update.
 * decorate puts all of a task's comments onto the task.
 */
package com.torrotro.xlrelease.repository;

import com.fasterxml.jackson.databind.JsonNode;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.xlrelease.domain.Comment;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.json.CiJson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

import scala.collection.Seq;
import scala.jdk.javaapi.CollectionConverters;

/**
 * Comments by task, kept apart from the release so that script output can be added while the release changes.
 */
@Repository
public class CommentRepository {

    /**
     * The lists are plain ArrayLists, so every access to one holds that list's lock; the
     * concurrent map only protects the lookup of the list.
     */
    private final Map<String, List<JsonNode>> commentsByTask = new ConcurrentHashMap<>();

    public Comment findById(String commentId) {
        // A parent with no comments yields a new empty list that is not stored, so the search ends
        // in NotFoundException rather than a null pointer.
        List<JsonNode> comments = commentsByTask.getOrDefault(Ids.getParentId(commentId), new ArrayList<>());
        synchronized (comments) {
            return comments.stream().filter(node -> commentId.equals(node.path("id").asText()))
                    .findFirst().map(node -> CiJson.fromTree(node, Comment.class))
                    .orElseThrow(() -> new NotFoundException("Comment '%s' not found", commentId));
        }
    }

    public void create(Comment comment) {
        // computeIfAbsent creates the list atomically, so two comments created at the same time
        // under one task end up in the same list.
        List<JsonNode> comments = commentsByTask.computeIfAbsent(Ids.getParentId(comment.getId()), taskId -> new ArrayList<>());
        synchronized (comments) {
            // Ids are not checked for duplicates; a second create with the same id adds another
            // node, and findById then returns the first one.
            comments.add(CiJson.toTree(comment));
        }
    }

    public void update(String commentId, String text) {
        // findById throws NotFoundException before anything changes, so the list looked up below
        // is known to exist.
        Comment comment = findById(commentId);
        comment.setText(text);
        List<JsonNode> comments = commentsByTask.get(Ids.getParentId(commentId));
        synchronized (comments) {
            // Every node whose id matches is replaced with the new tree; the others are kept as
            // they are.
            comments.replaceAll(node -> commentId.equals(node.path("id").asText()) ? CiJson.toTree(comment) : node);
        }
    }

    public void delete(Comment comment) {
        List<JsonNode> comments = commentsByTask.getOrDefault(Ids.getParentId(comment.getId()), new ArrayList<>());
        synchronized (comments) {
            // Deleting a comment that is not stored changes nothing and does not throw.
            comments.removeIf(node -> comment.getId().equals(node.path("id").asText()));
        }
    }

    public Seq<Comment> findByTask(String taskId) {
        return CollectionConverters.asScala(findAllByTask(taskId)).toSeq();
    }

    public void decorate(Task task) {
        task.setComments(findAllByTask(task.getId()));
    }

    private List<Comment> findAllByTask(String taskId) {
        List<JsonNode> comments = commentsByTask.getOrDefault(taskId, new ArrayList<>());
        synchronized (comments) {
            // The comments are built while the lock is held, and the returned list is independent
            // of the stored one.
            return comments.stream().map(node -> CiJson.fromTree(node, Comment.class)).collect(Collectors.toList());
        }
    }
}
