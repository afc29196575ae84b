/*
 * Collects the effects of one state change so that a caller can apply them afterwards: items to
 * store, event objects, post actions, task comments, attachments, log links, tasks to back up and
 * the variable keys that were used. Each step of a flow builds its own instance, and the caller
 * folds them together with addAll. addAll appends in order, so the result keeps the order in which
 * the steps ran. The getters return the live collections, not copies.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.service.PostAction;
import com.torrotro.xlrelease.user.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * What a state change did: the items to store, the events to publish, the comments and attachments to add, the tasks
 * to back up and the steps the engine takes afterwards.
 */
public class Changes {

    /**
     * Insertion-ordered set: an item updated by several steps is kept once, as judged by its
     * equals, at the place of its first update.
     */
    private final Set<ConfigurationItem> updatedItems = new LinkedHashSet<>();
    /**
     * Untyped; Release puts ReleaseStatusChangedEvent objects here.
     */
    private final List<Object> operations = new ArrayList<>();
    private final List<PostAction> postActions = new ArrayList<>();
    private final List<TaskComment> comments = new ArrayList<>();
    private final List<TaskAttachment> attachments = new ArrayList<>();
    private final List<TaskAttachmentLink> attachmentLinks = new ArrayList<>();
    private final List<Task> tasksToBackup = new ArrayList<>();
    /**
     * A set, so a key used by several fields or steps is listed once.
     */
    private final Set<String> variablesUsed = new LinkedHashSet<>();

    public void update(ConfigurationItem item) {
        updatedItems.add(item);
    }

    public Set<ConfigurationItem> getUpdatedItems() {
        return updatedItems;
    }

    public void addOperation(Object operation) {
        operations.add(operation);
    }

    public List<Object> getOperations() {
        return operations;
    }

    public void addPostAction(PostAction postAction) {
        postActions.add(postAction);
    }

    public List<PostAction> getPostActions() {
        return postActions;
    }

    /**
     * The comment is written by the user the changes are applied for.
     */
    public void addComment(Task task, String text) {
        addComment(task, text, null);
    }

    public void addComment(Task task, String text, User author) {
        // Null, empty or whitespace-only text adds nothing. For example, "  " is dropped, while "
        // ok " is kept as it is, untrimmed.
        if (text != null && !text.trim().isEmpty()) {
            comments.add(new TaskComment(task, text, author));
        }
    }

    public List<TaskComment> getComments() {
        return comments;
    }

    public void addAttachment(Task task, byte[] content, String fileName, String contentType) {
        // The content array is stored as given; a record compares arrays by reference, not by
        // content.
        attachments.add(new TaskAttachment(task, content, fileName, contentType));
    }

    public List<TaskAttachment> getAttachments() {
        return attachments;
    }

    public void linkScriptOutputLog(Task task, String logArtifactId) {
        // Records only the id of an existing log artifact, not its content as addAttachment does.
        attachmentLinks.add(new TaskAttachmentLink(task, logArtifactId));
    }

    public List<TaskAttachmentLink> getAttachmentLinks() {
        return attachmentLinks;
    }

    public void backup(Collection<Task> tasks) {
        // Duplicates are kept: backing up the same task twice lists it twice.
        tasksToBackup.addAll(tasks);
    }

    public List<Task> getTasksToBackup() {
        return tasksToBackup;
    }

    public void addVariablesUsed(Collection<String> variableKeys) {
        variablesUsed.addAll(variableKeys);
    }

    public Set<String> getVariablesUsed() {
        return variablesUsed;
    }

    /**
     * Merges other into this instance and leaves other unchanged; items already present in the
     * sets keep their earlier position.
     */
    public void addAll(Changes other) {
        updatedItems.addAll(other.updatedItems);
        operations.addAll(other.operations);
        postActions.addAll(other.postActions);
        comments.addAll(other.comments);
        attachments.addAll(other.attachments);
        attachmentLinks.addAll(other.attachmentLinks);
        tasksToBackup.addAll(other.tasksToBackup);
        variablesUsed.addAll(other.variablesUsed);
    }

    public record TaskComment(Task task, String text, User author) {
    }

    public record TaskAttachment(Task task, byte[] content, String fileName, String contentType) {
    }

    public record TaskAttachmentLink(Task task, String attachmentId) {
    }

    /**
     * Variables a script created, changed or deleted in one scope (release, folder or global).
     */
    public static class VariablesChanges implements Serializable {
        private final List<Variable> createdVariables = new ArrayList<>();
        private final List<Variable> updatedVariables = new ArrayList<>();
        private final List<Variable> deletedVariables = new ArrayList<>();

        public List<Variable> getCreatedVariables() {
            return createdVariables;
        }

        public List<Variable> getUpdatedVariables() {
            return updatedVariables;
        }

        public List<Variable> getDeletedVariables() {
            return deletedVariables;
        }

        /**
         * True only when all three lists are empty.
         */
        public boolean isEmpty() {
            return createdVariables.isEmpty() && updatedVariables.isEmpty() && deletedVariables.isEmpty();
        }
    }
}
