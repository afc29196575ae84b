package com.torrotro.xlrelease.domain.tasks;

import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.domain.CustomScriptTask;
import com.torrotro.xlrelease.script.ScriptService;
import com.torrotro.xlrelease.script.TaskSoftReference;
import com.torrotro.xlrelease.script.UnsupportedScriptService;
import com.torrotro.xlrelease.service.PhaseService;
import com.torrotro.xlrelease.utils.SensitiveValueScrubber;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Runs the script of a custom script task's plugin type: its abort script while it is being aborted, the next
 * script it scheduled, or else its type's script.
 */
@Component
public class CustomScriptTaskExecutor extends SavingScriptTaskExecutor<CustomScriptTask> {

    public CustomScriptTaskExecutor(ReleaseActorService releaseActorService, PhaseService phaseService, List<ScriptService> scriptServices,
                                    UnsupportedScriptService unsupportedScriptService) {
        super(releaseActorService, phaseService, scriptServices, unsupportedScriptService);
    }

    @Override
    public Class<CustomScriptTask> getTaskClass() {
        return CustomScriptTask.class;
    }

    @Override
    public void executeWithSoftReference(TaskSoftReference<CustomScriptTask> taskRef, SensitiveValueScrubber scrubber) {
        runAndSave(taskRef, scriptService -> scriptService.executeCustomScriptTask(taskRef, scrubber));
    }
}
