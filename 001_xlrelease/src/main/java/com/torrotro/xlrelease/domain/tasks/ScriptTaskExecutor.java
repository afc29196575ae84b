package com.torrotro.xlrelease.domain.tasks;

import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.domain.ScriptTask;
import com.torrotro.xlrelease.script.ScriptService;
import com.torrotro.xlrelease.script.TaskSoftReference;
import com.torrotro.xlrelease.script.UnsupportedScriptService;
import com.torrotro.xlrelease.service.PhaseService;
import com.torrotro.xlrelease.user.User;
import com.torrotro.xlrelease.utils.SensitiveValueScrubber;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import scala.Option;

/**
 * Runs a script task's script with the script service of its engine, or the unsupported one when none has it, and
 * saves what came of it.
 */
@Component
public class ScriptTaskExecutor extends BaseScriptTaskExecutor<ScriptTask> {

    private static final Logger logger = LoggerFactory.getLogger(ScriptTaskExecutor.class);

    private final UnsupportedScriptService unsupportedScriptService;

    public ScriptTaskExecutor(ReleaseActorService releaseActorService, PhaseService phaseService, List<ScriptService> scriptServices,
                              UnsupportedScriptService unsupportedScriptService) {
        super(releaseActorService, phaseService, scriptServices);
        this.unsupportedScriptService = unsupportedScriptService;
    }

    @Override
    public Class<ScriptTask> getTaskClass() {
        return ScriptTask.class;
    }

    @Override
    public void executeWithSoftReference(TaskSoftReference<ScriptTask> taskRef, SensitiveValueScrubber scrubber) {
        ScriptService scriptService = Optional.ofNullable(scriptServiceFor(taskRef.get())).orElse(unsupportedScriptService);
        scriptService.executeScriptTask(taskRef, scrubber)
                .thenAccept(this::saveScriptResults)
                .exceptionally(error -> {
                    logger.error("Script of task {} did not finish", taskRef.getTaskId(), error);
                    releaseActorService.failTaskAsync(taskRef.getTaskId(), String.format("The script did not finish: %s", error.getMessage()),
                            User.SYSTEM, Option.apply(taskRef.getExecutionId()));
                    return null;
                });
    }
}
