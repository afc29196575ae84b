/*
 * Reads a task by loading the release that holds it through ReleaseService, picking the release id
 * out of the task id and then asking the release for the task. Saving a task saves the release the
 * task points to.
 */
package com.torrotro.xlrelease.repository;

import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.repository.query.ResolveOptions;
import com.torrotro.xlrelease.service.ReleaseService;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Repository;

/**
 * Tasks are stored with their release; a task read here still reaches its release and phase.
 */
@Repository
public class TaskRepository {

    private final ReleaseService releaseService;
    private final ReleaseRepository releaseRepository;

    public TaskRepository(@Lazy ReleaseService releaseService, ReleaseRepository releaseRepository) {
        this.releaseService = releaseService;
        this.releaseRepository = releaseRepository;
    }

    public Task findById(String taskId) {
        // Ids.releaseIdFrom throws IllegalArgumentException for an id that has no Release segment.
        return releaseService.findById(Ids.releaseIdFrom(taskId)).getTask(taskId);
    }

    @SuppressWarnings("unchecked")
    public <T extends Task> T findById(String taskId, ResolveOptions resolveOptions) {
        // The cast is unchecked, so asking for the wrong task class fails with ClassCastException
        // where the caller uses the result.
        return (T) releaseService.findById(Ids.releaseIdFrom(taskId), resolveOptions).getTask(taskId);
    }

    public Task update(Task task) {
        // The whole release is written, so changes count only if they were made in the release
        // object this task links to. A release that is not stored makes this throw
        // NotFoundException.
        releaseRepository.update(task.getRelease());
        return task;
    }
}
