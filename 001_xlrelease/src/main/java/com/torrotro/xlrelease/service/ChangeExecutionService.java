/*
 * Writes a Changes object through AttachmentService, ReleaseRepository and CommentService, then
 * hands pending tasks that have a start date to ReleaseActorService. Tasks that gain an attachment
 * are passed to changes.update before the release pass reads getUpdatedItems.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.domain.Changes;
import com.torrotro.xlrelease.domain.PlanItem;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.status.TaskStatus;
import com.torrotro.xlrelease.repository.ReleaseRepository;
import com.torrotro.xlrelease.user.User;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Stores what a change did: attachments first, so the tasks can link them, then the releases, then the comments;
 * tasks that now wait for their start date get started at that date.
 */
@Service
public class ChangeExecutionService {

    private final ReleaseRepository releaseRepository;
    private final CommentService commentService;
    private final AttachmentService attachmentService;
    private final ReleaseActorService releaseActorService;

    /**
     * The release actor service is injected lazily by Spring, as a proxy that resolves the real
     * bean on first use.
     */
    public ChangeExecutionService(ReleaseRepository releaseRepository, CommentService commentService, AttachmentService attachmentService,
                                  @Lazy ReleaseActorService releaseActorService) {
        this.releaseRepository = releaseRepository;
        this.commentService = commentService;
        this.attachmentService = attachmentService;
        this.releaseActorService = releaseActorService;
    }

    public void applyChanges(Changes changes, User user) {
        changes.getAttachments().forEach(attachment -> {
            // The attachment's bytes are wrapped in a stream for insertArtifact, which stores them
            // under a new id below the task's release; that id is then added to the task.
            String attachmentId = attachmentService.insertArtifact(attachment.task().getRelease(), attachment.fileName(),
                    new ByteArrayInputStream(attachment.content()));
            attachment.task().getAttachments().add(attachmentId);
            changes.update(attachment.task());
        });
        changes.getAttachmentLinks().forEach(link -> {
            link.task().getAttachments().add(link.attachmentId());
            changes.update(link.task());
        });

        // An identity set: a release reached from several changed items is updated once, judged by
        // object identity rather than by equals.
        Set<Release> releases = Collections.newSetFromMap(new IdentityHashMap<>());
        for (ConfigurationItem item : changes.getUpdatedItems()) {
            // Only plan items that know their release add it; other updated items, and plan items
            // with no release, cause no update here.
            if (item instanceof PlanItem && ((PlanItem) item).getRelease() != null) {
                releases.add(((PlanItem) item).getRelease());
            }
        }
        releases.forEach(releaseRepository::update);

        changes.getComments().forEach(comment ->
                commentService.create(comment.task(), comment.text(), comment.author() != null ? comment.author() : user, false));

        // Example: a PENDING task with a scheduled start date is scheduled by its id; a PENDING
        // task without a date, or a task in any other status, is skipped.
        changes.getUpdatedItems().stream()
                .filter(item -> item instanceof Task && ((Task) item).getStatus() == TaskStatus.PENDING && ((Task) item).getScheduledStartDate() != null)
                .forEach(item -> releaseActorService.schedulePendingTask(item.getId(), ((Task) item).getScheduledStartDate()));
    }
}
