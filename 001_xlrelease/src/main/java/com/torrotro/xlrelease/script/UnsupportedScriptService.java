/*
 * Fallback ScriptService for the engine name "unsupported_engine" that accepts no file name. Task,
 * custom-task, precondition and facet-check calls return futures that are already complete and
 * hold a failure result whose message names the task id, also logged as a warning. Direct script
 * execution and failure handlers throw UnsupportedOperationException instead, and value providers
 * yield an empty list.
 */
package com.torrotro.xlrelease.script;

import com.torrotro.xlrelease.domain.CustomScriptTask;
import com.torrotro.xlrelease.domain.ResolvableScriptTask;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.variables.ScriptValueProviderConfiguration;
import com.torrotro.xlrelease.utils.SensitiveValueScrubber;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import scala.Option;

@Component
public class UnsupportedScriptService implements ScriptService {
    private static final Logger logger = LoggerFactory.getLogger(UnsupportedScriptService.class);

    public static final String UNSUPPORTED_ENGINE = "unsupported_engine";

    @Override
    public Object executeScript(XlrScriptContext scriptContext) {
        throw new UnsupportedOperationException("Script execution is not implemented");
    }

    @Override
    public CompletableFuture<ScriptTaskResult> executeScriptTask(TaskSoftReference<? extends ResolvableScriptTask> taskRef, SensitiveValueScrubber scrubber) {
        // No work is scheduled, since the future is complete before it is returned; the trailing
        // fields are left as Option.empty() and nulls.
        return CompletableFuture.completedFuture(
            new FailureScriptTaskResult(taskRef.getTaskId(), taskRef.getExecutionId(), onException(taskRef.getTaskId()), Option.empty(), null, null)
        );
    }

    @Override
    public CompletableFuture<CustomScriptTaskResult> executeCustomScriptTask(TaskSoftReference<CustomScriptTask> taskRef, SensitiveValueScrubber scrubber) {
        return CompletableFuture.completedFuture(
            new FailureCustomScriptTaskResult(taskRef.getTaskId(), taskRef.getExecutionId(), onException(taskRef.getTaskId()), Option.empty(), null)
        );
    }

    @Override
    public CompletableFuture<PreconditionResult> executePrecondition(TaskSoftReference<Task> taskRef) {
        return CompletableFuture.completedFuture(
            new InvalidPreconditionResult(taskRef.getTaskId(), taskRef.getExecutionId(), onException(taskRef.getTaskId()), Option.empty(), null)
        );
    }

    @Override
    public CompletableFuture<FacetCheckResult> executeFacetCheck(TaskSoftReference<Task> taskRef) {
        return CompletableFuture.completedFuture(
            new FailureFacetCheckResult(taskRef.getTaskId(), taskRef.getExecutionId(), onException(taskRef.getTaskId()), Option.empty(), null)
        );
    }

    @Override
    public CompletableFuture<FailureHandlerResult> executeFailureHandler(TaskSoftReference<Task> task) {
        // Throws at call time instead of returning a failed future, so callers see the exception
        // synchronously.
        throw new UnsupportedOperationException("executeFailureHandler is not implemented");
    }

    @Override
    public Collection<Object> executeScriptValueProvider(ScriptValueProviderConfiguration valueProviderConfiguration) {
        return Collections.emptyList();
    }

    @Override
    public String engine() {
        return UNSUPPORTED_ENGINE;
    }

    @Override
    public boolean accepts(String filename) {
        // Returning false for every name means no file is routed to this engine by file name.
        return false;
    }

    /**
     * Builds, logs and returns the failure text without any exception involved; for task id "T1"
     * the message reads "Unable to execute 'T1', unsupported script engine".
     */
    private String onException(String taskId) {
        String errorMsg = String.format("Unable to execute '%s', unsupported script engine", taskId);
        logger.warn(errorMsg);
        return errorMsg;
    }
}
