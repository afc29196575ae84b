/*
 * Gets a task's title by deriving its release id from the task id, loading that release with
 * minimal resolve options and reading the task from it.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.query.ResolveOptions;

import org.springframework.stereotype.Service;

@Service
public class TaskService {

    private final ReleaseService releaseService;

    public TaskService(ReleaseService releaseService) {
        this.releaseService = releaseService;
    }

    public String getTitle(String taskId) {
        return releaseService.findById(Ids.releaseIdFrom(taskId), ResolveOptions.MINIMAL()).getTask(taskId).getTitle();
    }
}
