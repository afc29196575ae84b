/*
 * Gives script task executors a registry of script services keyed by engine name, built once in
 * the constructor, so that scriptServiceFor can pick the service matching a task's engine. Script
 * results are saved through the release actor and phase services held here.
 */
package com.torrotro.xlrelease.domain.tasks;

import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.domain.BaseScriptTask;
import com.torrotro.xlrelease.script.ScriptResult;
import com.torrotro.xlrelease.script.ScriptService;
import com.torrotro.xlrelease.service.PhaseService;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public abstract class BaseScriptTaskExecutor<T extends BaseScriptTask> implements TaskExecutor<T> {

    protected ReleaseActorService releaseActorService;
    protected PhaseService phaseService;

    /**
     * Engine name to service; if two services report the same engine, the one that comes later in
     * the constructor collection replaces the earlier one.
     */
    private Map<String, ScriptService> scriptServices = new HashMap<>();

    protected BaseScriptTaskExecutor(ReleaseActorService releaseActorService, PhaseService phaseService, Collection<? extends ScriptService> scriptServices) {
        this.releaseActorService = releaseActorService;
        this.phaseService = phaseService;
        scriptServices.forEach(scriptService -> this.scriptServices.put(scriptService.engine(), scriptService));
    }

    protected ScriptService scriptServiceFor(BaseScriptTask task) {
        // Returns null when no registered service matches the task's engine.
        return scriptServices.get(task.getEngine());
    }

    protected void saveScriptResults(ScriptResult scriptTaskResult) {
        scriptTaskResult.save(releaseActorService, phaseService);
    }
}
