/*
 * Contract for one script engine; engine() and accepts(filename) let callers pick a service by
 * engine name or by script file. Task, custom task, precondition, facet check and failure handler
 * runs return futures that complete with result objects, which are then applied through save or
 * executeCallback. Plain scripts and value providers run synchronously and return their values
 * directly.
 */
package com.torrotro.xlrelease.script;

import com.torrotro.xlrelease.domain.CustomScriptTask;
import com.torrotro.xlrelease.domain.ResolvableScriptTask;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.variables.ScriptValueProviderConfiguration;
import com.torrotro.xlrelease.utils.SensitiveValueScrubber;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;

/**
 * Runs the scripts of one engine: tasks, preconditions, facet checks, failure handlers and value providers.
 */
public interface ScriptService {

    Object executeScript(XlrScriptContext scriptContext) throws Exception;

    CompletableFuture<ScriptTaskResult> executeScriptTask(TaskSoftReference<? extends ResolvableScriptTask> taskRef, SensitiveValueScrubber scrubber);

    CompletableFuture<CustomScriptTaskResult> executeCustomScriptTask(TaskSoftReference<CustomScriptTask> taskRef, SensitiveValueScrubber scrubber);

    CompletableFuture<PreconditionResult> executePrecondition(TaskSoftReference<Task> taskRef);

    CompletableFuture<FacetCheckResult> executeFacetCheck(TaskSoftReference<Task> taskRef);

    CompletableFuture<FailureHandlerResult> executeFailureHandler(TaskSoftReference<Task> taskRef);

    /**
     * Returns the provider's values directly instead of a future.
     */
    Collection<Object> executeScriptValueProvider(ScriptValueProviderConfiguration valueProviderConfiguration);

    /** The engine name that tasks give in their engine property. */
    String engine();

    boolean accepts(String filename);
}
