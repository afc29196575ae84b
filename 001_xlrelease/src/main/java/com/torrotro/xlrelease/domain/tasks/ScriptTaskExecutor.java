/*
 * Executor for ScriptTask. getTaskClass tells which tasks it takes, and executeWithSoftReference
 * passes the reference and scrubber to the chosen service's executeScriptTask through runAndSave.
 * runAndSave picks the service, saves the result and fails the task if the script's future fails.
 * The constructor only hands its collaborators to the base class.
 */
package com.torrotro.xlrelease.domain.tasks;

import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.domain.ScriptTask;
import com.torrotro.xlrelease.script.ScriptService;
import com.torrotro.xlrelease.script.TaskSoftReference;
import com.torrotro.xlrelease.script.UnsupportedScriptService;
import com.torrotro.xlrelease.service.PhaseService;
import com.torrotro.xlrelease.utils.SensitiveValueScrubber;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Runs a script task's inline script.
 */
@Component
public class ScriptTaskExecutor extends SavingScriptTaskExecutor<ScriptTask> {

    public ScriptTaskExecutor(ReleaseActorService releaseActorService, PhaseService phaseService, List<ScriptService> scriptServices,
                              UnsupportedScriptService unsupportedScriptService) {
        super(releaseActorService, phaseService, scriptServices, unsupportedScriptService);
    }

    @Override
    public Class<ScriptTask> getTaskClass() {
        return ScriptTask.class;
    }

    @Override
    public void executeWithSoftReference(TaskSoftReference<ScriptTask> taskRef, SensitiveValueScrubber scrubber) {
        runAndSave(taskRef, scriptService -> scriptService.executeScriptTask(taskRef, scrubber));
    }
}
