/*
 * Runs Jython scripts for release tasks (script tasks, custom script tasks, preconditions, facet
 * checks, failure handlers and value providers) and maps each outcome to a result object. Each
 * task entry point first registers the execution id. It then schedules a callable that loads the
 * task, binds an output writer to executionLog, logs in the script user, builds a script context
 * and evaluates it. Finally blocks close the writer, which stores the captured output as a release
 * attachment, log the user out and unregister the execution. Nested types carry variable changes,
 * custom script outputs and a bounded tail of output for the task comment.
 */
package com.torrotro.xlrelease.script;

import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.deployit.plumbing.ExecutionOutputWriter;
import com.torrotro.deployit.plumbing.PollingExecutionOutputHandler;
import com.torrotro.deployit.plumbing.scheduler.FutureTaskAdapter;
import com.torrotro.deployit.plumbing.scheduler.Scheduler;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.deployit.repository.WorkDirContext;
import com.torrotro.platform.script.jython.JythonSupport$;
import com.torrotro.platform.script.jython.ThreadLocalWriterDecorator;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.config.XlrConfig;
import com.torrotro.xlrelease.domain.BaseScriptTask;
import com.torrotro.xlrelease.domain.Changes;
import com.torrotro.xlrelease.domain.CustomScriptTask;
import com.torrotro.xlrelease.domain.PythonScript;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.ResolvableScriptTask;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.facet.Facet;
import com.torrotro.xlrelease.domain.recover.TaskRecoverOp;
import com.torrotro.xlrelease.domain.variables.ScriptValueProviderConfiguration;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.script.builder.ScriptContextBuilder;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.authentication.AuthenticationService;
import com.torrotro.xlrelease.service.AttachmentService;
import com.torrotro.xlrelease.service.CommentService;
import com.torrotro.xlrelease.service.ConfigurationVariableService;
import com.torrotro.xlrelease.service.ReleaseService;
import com.torrotro.xlrelease.service.RestartPhasesException;
import com.torrotro.xlrelease.utils.SensitiveValueScrubber;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import javax.script.ScriptException;

import org.apache.commons.collections4.queue.CircularFifoQueue;
import org.apache.commons.io.output.DeferredFileOutputStream;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.python.core.PyException;
import org.python.core.PyType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

import scala.Option;
import scala.jdk.javaapi.CollectionConverters;

public abstract class DefaultScriptService implements ScriptService {
    /**
     * MDC key under which the running task id is put, so log lines from the worker thread can be
     * tied to the task; removeWriter takes it out again.
     */
    private static final String MDC_KEY_TASK = "task";
    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Source of the initial release, folder and global variables, and of the change sets computed
     * after a run.
     */
    private final ScriptVariables scriptVariables;

    protected Scheduler scheduler;
    protected ScriptLifeCycle scriptLifeCycle;
    protected ScriptExecutor scriptExecutor;
    /**
     * Shared by all runs of this service: each run registers its own writer on it before the
     * script starts and closes it in finally. Its text is what result objects receive as the
     * execution log.
     */
    protected final ThreadLocalWriterDecorator executionLog = JythonSupport$.MODULE$.outWriterDecorator();

    protected AuthenticationService authenticationService;
    private ReleaseService releaseService;
    protected PermissionChecker permissions;
    protected CommentService commentService;
    protected XlrConfig xlrConfig;
    private AttachmentService attachmentService;
    private ConfigurationVariableService configurationVariableService;
    private ReleaseActorService releaseActorService;

    protected DefaultScriptService(
            Scheduler scheduler,
            ScriptLifeCycle scriptLifeCycle,
            ScriptExecutor scriptExecutor,
            AuthenticationService authenticationService,
            ReleaseService releaseService,
            ScriptVariables scriptVariables,
            PermissionChecker permissions,
            CommentService commentService,
            XlrConfig xlrConfig,
            AttachmentService attachmentService,
            ReleaseActorService releaseActorService,
            ConfigurationVariableService configurationVariableService) {
        this.scheduler = scheduler;
        this.scriptLifeCycle = scriptLifeCycle;
        this.scriptExecutor = scriptExecutor;
        this.authenticationService = authenticationService;
        this.releaseService = releaseService;
        this.permissions = permissions;
        this.commentService = commentService;
        this.xlrConfig = xlrConfig;
        this.scriptVariables = scriptVariables;
        this.attachmentService = attachmentService;
        this.releaseActorService = releaseActorService;
        this.configurationVariableService = configurationVariableService;
    }

    /**
     * Evaluates the context with no lifecycle bookkeeping; executeScriptWithLifecycle wraps it,
     * while the value provider path calls it bare.
     */
    @Override
    public Object executeScript(XlrScriptContext scriptContext) throws Exception {
        return scriptExecutor.evalScript(scriptContext);
    }

    /**
     * Brackets evaluation with lifecycle start and end for the execution id. End sits in finally,
     * so a script that raises still ends its lifecycle before the exception reaches the caller's
     * catch blocks.
     */
    private Object executeScriptWithLifecycle(XlrScriptContext scriptContext) throws Exception {
        try {
            scriptLifeCycle.start(scriptContext.getExecutionId());
            return executeScript(scriptContext);
        } finally {
            scriptLifeCycle.end(scriptContext.getExecutionId());
        }
    }

    /**
     * Runs on the caller's thread before anything is scheduled, so a missing execution id surfaces
     * as a thrown IllegalStateException rather than as a failed future. The id registered here is
     * unregistered by finishScript when the scheduled work ends.
     */
    private void registerScriptExecution(String ciId, String executionId) {
        if (executionId == null) {
            String msg = String.format("executionId was not provided for %s", ciId);
            throw new IllegalStateException(msg);
        }
        scriptLifeCycle.register(executionId);
    }

    /**
     * Runs a script task asynchronously and completes the future with a success, restart or
     * failure result. Variable changes made by the script are collected through
     * variablesHolderForScriptContext even when the script raises, so a failed script still
     * reports what it changed.
     */
    @Override
    public CompletableFuture<ScriptTaskResult> executeScriptTask(TaskSoftReference<? extends ResolvableScriptTask> taskRef, SensitiveValueScrubber scrubber) {
        final String executionId = taskRef.getExecutionId();
        final String taskId = taskRef.getTaskId();
        registerScriptExecution(taskId, executionId);

        return scheduler.supplyAsync(FutureTaskAdapter.ofScriptTask(taskId, releaseActorService, taskRef.getExecutionId(), () -> {
            // The task is resolved from the soft reference only inside the scheduled callable, on
            // the thread that runs the script.
            ResolvableScriptTask task = taskRef.get();
            // Must precede any script output, since the writer registered here collects the log,
            // the comment updates and the attachment.
            registerWriterForTask(task, scrubber);

            // Snapshots release, folder and global variables before the run, so the
            // synchronization callback can diff them afterwards.
            final VariablesHolderForScriptContext variablesHolderForScriptContext = new VariablesHolderForScriptContext(
                    scriptVariables.initialReleaseVariables(task.getRelease()),
                    scriptVariables.initialFolderVariables(task.getRelease().findFolderId()),
                    scriptVariables.initialGlobalVariables(),
                    variablesSynchronizationCallback(task));

            try {
                authenticationService.loginScriptUser(task, variablesHolderForScriptContext);
                XlrScriptContext scriptContext = ScriptContextBuilder.scriptTaskContext(executionLog, task, scriptVariables, xlrConfig.isScriptSandboxDecryptPasswords());
                variablesHolderForScriptContext.setScriptContext(scriptContext);
                executeScriptWithLifecycle(scriptContext);

                // Arguments are evaluated left to right, so the log text is read before
                // getAttachmentIdFromExecutionLog closes the writer and stores the attachment.
                return new SuccessScriptTaskResult(taskId,
                        executionId, executionLog.toString(),
                        getAttachmentIdFromExecutionLog(executionLog),
                        variablesHolderForScriptContext.createScriptTaskResults(),
                        getCurrentAuthentication());

            } catch (ScriptException exception) {
                // Results are built before the exception is classified, so every branch, including
                // the fallback below, reports the same variable changes.
                ScriptTaskResults scriptTaskResults = variablesHolderForScriptContext.createScriptTaskResults();
                try {
                    // sys.exit(0) in the script surfaces as a ScriptException but counts as a
                    // normal finish.
                    if (isSystemExit0(exception)) {
                        return new SuccessScriptTaskResult(taskId, executionId, executionLog.toString(), getAttachmentIdFromExecutionLog(executionLog), scriptTaskResults, getCurrentAuthentication());
                    } else if (isRestartPhasesException(exception)) {
                        // The RestartPhasesException may be wrapped several levels deep; the root
                        // cause is unwrapped and cast, which isRestartPhasesException has just
                        // checked.
                        return onRestartPhasesException((RestartPhasesException) ExceptionUtils.getRootCause(exception), executionLog, task, scriptTaskResults);
                    } else {
                        // Any other script error, such as sys.exit(1), becomes a failure whose log
                        // ends with the exception text.
                        return onScriptTaskException(exception.getMessage(), exception, executionId, executionLog, scriptTaskResults, taskId);
                    }

                } catch (Exception resultsException) {
                    // Exception while building the results - log it and return a failure result
                    return onScriptTaskException("Exception saving script results of script task '{}':", resultsException, executionId, executionLog, scriptTaskResults, taskId);
                }

            } catch (Exception exception) {
                // Errors outside the script itself, such as login or context building, carry no
                // variable results, hence null.
                return onScriptTaskException("Unexpected exception during execution of script task '{}':", exception, executionId, executionLog, null, taskId);

            } finally {
                // Cleanup order: close saves the attachment if that has not happened yet,
                // finishScript unregisters the execution and detaches the writer and MDC entry,
                // and then the script user is logged out.
                closeWriter();
                finishScript(executionId);
                authenticationService.logoutScriptUser();

            }

        }));
    }

    /**
     * Runs a custom script task. Unlike executeScriptTask, it first resolves configuration
     * variables into the script's input properties, and it reports output property values instead
     * of variable change sets. A task with a next script to execute has its schedule reset before
     * this run.
     */
    @Override
    public CompletableFuture<CustomScriptTaskResult> executeCustomScriptTask(TaskSoftReference<CustomScriptTask> taskRef, SensitiveValueScrubber scrubber) {
        final String executionId = taskRef.getExecutionId();
        final String taskId = taskRef.getTaskId();
        registerScriptExecution(taskId, executionId);

        return scheduler.supplyAsync(FutureTaskAdapter.ofCustomScriptTask(taskId, taskRef.isAbortScriptInProgress(), releaseActorService, taskRef.getExecutionId(), () -> {
            CustomScriptTask task = taskRef.get();
            registerWriterForTask(task, scrubber);

            try {
                authenticationService.loginScriptUser(task);

                // Resolves configuration variables used by the PythonScript's input properties
                // against the release's global variables; the lambda supplies those properties as
                // a Scala collection.
                configurationVariableService.resolveFromCi(task.getPythonScript(), task.getRelease().getGlobalVariables(),
                        ci -> CollectionConverters.asScala((Collection) ((PythonScript) ci).getInputProperties()));

                XlrScriptContext scriptContext = ScriptContextBuilder.customScriptContext(executionLog, task);
                if (task.hasNextScriptToExecute()) {
                    task.resetSchedule();
                }

                // The inner try separates script errors, which can still map to success or
                // restart, from errors elsewhere, which fall to the outer catch.
                try {
                    executeScriptWithLifecycle(scriptContext);

                } catch (ScriptException exception) {
                    try {
                        if (isSystemExit0(exception)) {
                            // After sys.exit(0), output properties are still extracted, so values
                            // set before the exit are reported.
                            CustomScriptTaskResults customScriptTaskResults = createCustomScriptTaskResults(task, scrubber, scriptContext);
                            return new SuccessCustomScriptTaskResult(taskId, executionId, executionLog.toString(),
                                    getAttachmentIdFromExecutionLog(executionLog), customScriptTaskResults, getCurrentAuthentication());
                        } else if (isRestartPhasesException(exception)) {
                            return onRestartPhasesExceptionCustomScript((RestartPhasesException) ExceptionUtils.getRootCause(exception), executionLog, task);
                        }
                        // Reached for any script error that is neither exit 0 nor a restart
                        // request.
                        return onCustomScriptException(exception.getMessage(), exception, executionId, executionLog, taskId);

                    } catch (Exception resultsException) {
                        // Exception while building the results - log it and return a failure result
                        return onCustomScriptException("Exception saving script results of custom script task '{}':",
                                resultsException, executionId, executionLog, taskId);
                    }
                }

                // On normal completion, output and transitional property values are read from the
                // context through the scrubber, together with the task's status line, next script
                // path and interval.
                CustomScriptTaskResults customScriptTaskResults = createCustomScriptTaskResults(task, scrubber, scriptContext);
                return new SuccessCustomScriptTaskResult(taskId, executionId, executionLog.toString(),
                        getAttachmentIdFromExecutionLog(executionLog), customScriptTaskResults, getCurrentAuthentication());

            } catch (Exception exception) {
                // Also catches failures from login, variable resolution and result extraction on
                // the success path.
                return onCustomScriptException("Unexpected exception during execution of task '{}':", exception, executionId, executionLog, taskId);

            } finally {
                // Same cleanup as for script tasks, but here logout runs before finishScript.
                closeWriter();
                authenticationService.logoutScriptUser();
                finishScript(executionId);
            }

        }));
    }

    /**
     * Bundles the property values extracted from the context with the task's execution id, status
     * line, next script path and interval; the last three are read from the task after the script
     * ran.
     */
    private CustomScriptTaskResults createCustomScriptTaskResults(CustomScriptTask task, SensitiveValueScrubber scrubber, XlrScriptContext scriptContext) {
        return new CustomScriptTaskResults(ScriptServiceHelper.extractTransitionalAndOutputPropertyValues(task, scriptContext, scrubber),
                task.getExecutionId(), task.getStatusLine(), task.getNextScriptPath(), task.getInterval());
    }

    /**
     * Unregisters the execution and detaches the writer. removeWriter closes the writer again, and
     * the closed flag in ScriptTaskOutputWriter keeps that second close from saving a second
     * attachment.
     */
    private void finishScript(String executionId) {
        scriptLifeCycle.unregister(executionId);
        removeWriter();
    }

    /**
     * Maps a precondition script to three outcomes. Nothing returned gives an exception result,
     * and a Boolean true from either the last statement or the result variable gives valid.
     * Anything else gives invalid. Example: statement result null but result set to True is valid;
     * result set to the string "yes" is invalid. Output here is not scrubbed.
     */
    @Override
    public CompletableFuture<PreconditionResult> executePrecondition(TaskSoftReference<Task> taskRef) {
        final String executionId = taskRef.getExecutionId();
        final String taskId = taskRef.getTaskId();
        registerScriptExecution(taskId, executionId);

        return scheduler.supplyAsync(FutureTaskAdapter.ofPrecondition(taskId, releaseActorService, taskRef.getExecutionId(), () -> {
            Task task = taskRef.get();
            registerWriterForTask(task, SensitiveValueScrubber.disabled());

            try {
                authenticationService.loginScriptUser(task);
                XlrScriptContext scriptContext = ScriptContextBuilder.preconditionScriptContext(executionLog, task, scriptVariables, xlrConfig.isScriptSandboxDecryptPasswords());

                Object statementResult = executeScriptWithLifecycle(scriptContext);
                // Script may produce result of the last statement and assign value to result variable with the same effect
                Object resultVariable = scriptContext.getAttribute("result");

                if (statementResult == null && resultVariable == null) {
                    executionLog.append("Precondition did not return anything\n");
                    return new ExceptionPreconditionResult(taskId, executionId, executionLog.toString(), getAttachmentIdFromExecutionLog(executionLog), getCurrentAuthentication());
                } else if (isTrue(statementResult) || isTrue(resultVariable)) {
                    executionLog.append("Precondition is valid (returned True)\n");
                    return new ValidPreconditionResult(taskId, executionId, executionLog.toString(), getAttachmentIdFromExecutionLog(executionLog), getCurrentAuthentication());
                } else {
                    executionLog.append("Precondition is invalid (returned a value that is not True)\n");
                    return new InvalidPreconditionResult(taskId, executionId, executionLog.toString(), getAttachmentIdFromExecutionLog(executionLog), getCurrentAuthentication());
                }

            } catch (Exception exception) {
                // Any exception, whether from a script or not, ends as an exception result; only
                // ScriptExceptions other than KeyboardInterrupt are logged with a stack trace.
                addExceptionToExecutionLog(exception, executionLog,
                        "Unexpected exception during precondition check of script task '{}':",
                        taskId);

                return new ExceptionPreconditionResult(taskId, executionId, executionLog.toString(), getAttachmentIdFromExecutionLog(executionLog), getCurrentAuthentication());
            } finally {
                closeWriter();
                authenticationService.logoutScriptUser();
                finishScript(executionId);
            }

        }));
    }

    /**
     * Runs the script of each facet that has a scriptLocation property, in list order. It stops at
     * the first facet whose script returns nothing or a value that is neither true nor a Date. The
     * lifecycle is reset before every facet after the first, so all scripts share the one
     * registered execution id.
     */
    @Override
    public CompletableFuture<FacetCheckResult> executeFacetCheck(TaskSoftReference<Task> taskRef) {
        final String executionId = taskRef.getExecutionId();
        final String taskId = taskRef.getTaskId();
        registerScriptExecution(taskId, executionId);

        return scheduler.supplyAsync(FutureTaskAdapter.ofFacetCheck(taskId, releaseActorService, taskRef.getExecutionId(), () -> {
            Task task = taskRef.get();
            registerWriterForTask(task, SensitiveValueScrubber.disabled());

            try {
                // Facets without a scriptLocation property are skipped; if none remain, the loop
                // never runs and the check fails.
                List<Facet> facetsWithScript = task.getFacets().stream().filter(f -> f.hasProperty("scriptLocation")).collect(Collectors.toList());
                Object statementResult;
                Object resultVariable;
                boolean executeSuccessful = false;
                Date nextDate = null;
                boolean needLifecycleReset = false;

                for (Facet facetWithScript : facetsWithScript) {
                    // Login repeats for every facet, while logout happens once, in finally.
                    authenticationService.loginScriptUser(task);
                    if (needLifecycleReset) scriptLifeCycle.reset(executionId);
                    XlrScriptContext scriptContext = ScriptContextBuilder.facetCheckScriptContext(executionLog, task, facetWithScript, scriptVariables, xlrConfig.isScriptSandboxDecryptPasswords());

                    statementResult = executeScriptWithLifecycle(scriptContext);
                    // Script may produce result of the last statement and assign value to result variable with the same effect
                    resultVariable = scriptContext.getAttribute("result");

                    if (statementResult == null && resultVariable == null) {
                        executionLog.append("Environment is not available: script did not return anything\n");
                        executeSuccessful = false;
                        break;
                    } else if (isTrue(statementResult) || isTrue(resultVariable)) {
                        executeSuccessful = true;
                    } else if (isDate(statementResult) || isDate(resultVariable)) {
                        executeSuccessful = true;
                        // Passes the running date and both script values, so when the statement
                        // and the result variable are both dates, the later one wins.
                        nextDate = pickLatestDate(nextDate, statementResult, resultVariable);
                    } else {
                        executionLog.append("Environment is not available: script returned a value that is not True\n");
                        executeSuccessful = false;
                        break;
                    }
                    needLifecycleReset = true;
                }

                if (executeSuccessful) {
                    // A future date means "wait until then", while a date already in the past
                    // counts as available now. Across facets pickLatestDate keeps the latest date
                    // seen, so with dates at 10:00 and 12:00 the task waits until 12:00. With no
                    // facet that has a script, executeSuccessful stays false and the check fails.
                    if (nextDate != null && !nextDate.before(new Date())) {
                        executionLog.append(String.format("Environment(s) are going to be available at %s%n", nextDate.toString()));
                        // Facet check results never carry an attachment id; every result built
                        // here passes Option.empty.
                        return new AwaitFacetCheckResult(taskId, executionId, executionLog.toString(), Option.empty(), nextDate, getCurrentAuthentication());
                    }
                    executionLog.append("Environment is available: script is valid (returned True or date that is in the past)\n");
                    return new SuccessFacetCheckResult(taskId, executionId, executionLog.toString(), Option.empty(), getCurrentAuthentication());
                }
                return new FailureFacetCheckResult(taskId, executionId, executionLog.toString(), Option.empty(), getCurrentAuthentication());

            } catch (Exception exception) {
                // An exception in any facet's script ends the whole check as a failure, even if
                // earlier facets succeeded.
                addExceptionToExecutionLog(exception, executionLog,
                        "Unexpected exception during attribute check of task '{}':",
                        taskId);

                return new FailureFacetCheckResult(taskId, executionId, executionLog.toString(), Option.empty(), getCurrentAuthentication());
            } finally {
                closeWriter();
                authenticationService.logoutScriptUser();
                finishScript(executionId);
            }

        }));
    }

    /**
     * Runs a value provider script for a variable and returns the collection it yields, blocking
     * the caller until the script finishes or the wait gives up. No execution id, lifecycle
     * registration or task comment is involved here.
     */
    @Override
    public Collection<Object> executeScriptValueProvider(ScriptValueProviderConfiguration valueProviderConfiguration) {
        Variable variable = valueProviderConfiguration.getVariable();
        // Derives the release id from the variable id, so the variable must belong to a release
        // that releaseService can find.
        String releaseId = Ids.releaseIdFrom(variable.getId());
        Release release = releaseService.findById(releaseId);

        CompletableFuture<Collection<Object>> future = new CompletableFuture<>();

        // The value provider runs on the scheduler while the caller blocks for at most the release
        // action response timeout. On a timeout or any other wait failure the future is cancelled
        // and an empty list is returned. A failing script, script user login or variable
        // resolution completes with null, and that null is returned to the caller.
        scheduler.submit(() -> {
            try {
                authenticationService.loginScriptUser(release);

                configurationVariableService.resolveFromCi(valueProviderConfiguration, release.getGlobalVariables(),
                        svpc -> CollectionConverters.asScala((Collection) ((ScriptValueProviderConfiguration) svpc).getType().getDescriptor().getPropertyDescriptors()));

                XlrScriptContext scriptContext = ScriptContextBuilder.valueProviderScriptContext(release, valueProviderConfiguration, scriptVariables);

                // Script output goes to the server log at info level and into a StringWriter that
                // nothing reads afterwards.
                OutputHandler logHandler = OutputHandler.info(logger);
                Writer executionWriter = new ExecutionOutputWriter(SensitiveValueScrubber.disabled(), new StringWriter(), logHandler);
                executionLog.registerWriter(executionWriter);
                scriptContext.setWriter(executionLog);

                executeScript(scriptContext);
                // The returned collection is whatever the script stored in the context as the
                // value provider result.
                future.complete(scriptContext.getValueProviderResult());
            } catch (Exception exception) {
                logger.error("unknown exception: ", exception);
                future.complete(null);
            } finally {
                authenticationService.logoutScriptUser();
                closeWriter();
            }
        });

        // The wait is bounded by the configured release action response timeout, expressed in
        // seconds.
        long releaseActionTimeoutSeconds = xlrConfig.timeoutSettings().releaseActionResponse().toSeconds();
        try {
            return future.get(releaseActionTimeoutSeconds, TimeUnit.SECONDS);
        } catch (Exception e) {
            // Cancelling this future does not stop the submitted job, which runs on to its finally
            // block; its later complete call then has no effect.
            future.cancel(true);
            String message = String.format("Execution of value provider for variable [%s] with release id [%s] was terminated due to timeout of [%s] seconds. " +
                            "Consider to increase 'xl.timeouts.releaseActionResponse' property",
                    variable.getKey(), release.getId(), releaseActionTimeoutSeconds);
            logger.warn(message);
        }
        // Reached only after the wait failed.
        return Collections.emptyList();
    }

    /**
     * Runs a task's failure handler script if the task is set up to run one, and reports the
     * variable changes it made. The result is a success only when the failure handler is enabled.
     * With it disabled, the IllegalStateException below is caught by the generic handler and
     * turned into a failure result.
     */
    @Override
    public CompletableFuture<FailureHandlerResult> executeFailureHandler(TaskSoftReference<Task> taskRef) {
        final String executionId = taskRef.getExecutionId();
        final String taskId = taskRef.getTaskId();
        registerScriptExecution(taskId, executionId);

        return scheduler.supplyAsync(FutureTaskAdapter.ofFailureHandler(taskId, releaseActorService, taskRef.getExecutionId(), () -> {
            Task task = taskRef.get();
            registerWriterForTask(task, SensitiveValueScrubber.disabled());

            final VariablesHolderForScriptContext variablesHolderForScriptContext = new VariablesHolderForScriptContext(
                    scriptVariables.initialReleaseVariables(task.getRelease()),
                    scriptVariables.initialFolderVariables(task.getRelease().findFolderId()),
                    scriptVariables.initialGlobalVariables(),
                    variablesSynchronizationCallback(task));

            try {
                authenticationService.loginScriptUser(task, variablesHolderForScriptContext);
                XlrScriptContext scriptContext = ScriptContextBuilder.failureHandlerScriptContext(executionLog, task, scriptVariables, xlrConfig.isScriptSandboxDecryptPasswords());
                variablesHolderForScriptContext.setScriptContext(scriptContext);

                String failureHandlerScript = task.getFailureHandler();

                // When any condition fails, no script runs, but an enabled handler still yields a
                // success result.
                if (isFailureHandlerScriptRunnable(task, failureHandlerScript)) {
                    executeScriptWithLifecycle(scriptContext);
                }

                if (task.isFailureHandlerEnabled()) {
                    return new SuccessFailureHandlerResult(taskId, variablesHolderForScriptContext.createScriptTaskResults());
                } else {
                    throw new IllegalStateException(String.format("task failure for task [%s] is not enabled", taskId));
                }

            } catch (ScriptException exception) {
                logger.warn("ScriptException: ", exception);
                ScriptTaskResults scriptTasksResults = variablesHolderForScriptContext.createScriptTaskResults();

                try {
                    if (isSystemExit0(exception)) {
                        // sys.exit(0) counts as success, as it does for script tasks.
                        return new SuccessFailureHandlerResult(taskId, scriptTasksResults);
                    } else {
                        return new FailureFailureHandlerResult(taskId, scriptTasksResults, exception);
                    }

                } catch (Exception resultsException) {
                    // Exception while building the results - return a failure result
                    return new FailureFailureHandlerResult(taskId, scriptTasksResults, exception);
                }

            } catch (Exception exception) {
                logger.warn("unknown exception: ", exception);
                // Unlike script tasks, unexpected errors here still build variable results from
                // the holder.
                return new FailureFailureHandlerResult(taskId, variablesHolderForScriptContext.createScriptTaskResults(), exception);

            } finally {
                closeWriter();
                authenticationService.logoutScriptUser();
                finishScript(executionId);
            }

        }));
    }

    /**
     * All four conditions must hold. For example, a non-blank script with both switches on but a
     * recover operation other than RUN_SCRIPT does not run.
     */
    private boolean isFailureHandlerScriptRunnable(Task task, String script) {
        return Strings.isNotBlank(script) && task.isTaskFailureHandlerEnabled() && task.isFailureHandlerEnabled() && TaskRecoverOp.RUN_SCRIPT == task.getTaskRecoverOp();
    }

    /**
     * Binds this run's output pipeline to executionLog. It wraps the scrubber, a
     * ScriptTaskOutputWriter that keeps the output for the attachment, a debug-level server log
     * handler and a polling handler that feeds a TruncatingCommentUpdater sized by maxCommentSize.
     * It also tags the thread's MDC with the task id.
     */
    private void registerWriterForTask(Task task, SensitiveValueScrubber scrubber) {
        String taskId = task.getId();
        MDC.put(MDC_KEY_TASK, taskId);

        int maxCommentSize = task.getMaxCommentSize();
        TruncatingCommentUpdater commentUpdater = new TruncatingCommentUpdater(commentService, task, maxCommentSize);

        // The configured interval in milliseconds is passed twice to the polling handler.
        long pollingInterval = xlrConfig.durations_scriptOutputPollingInterval().toMillis();
        PollingExecutionOutputHandler pollingHandler = PollingExecutionOutputHandler
                .pollingHandler(scheduler, commentUpdater, true, pollingInterval, pollingInterval);

        Writer scriptOutputWriter = new ScriptTaskOutputWriter(attachmentService, task);

        executionLog.registerWriter(
                new ExecutionOutputWriter(scrubber, scriptOutputWriter, OutputHandler.debug(logger), pollingHandler)
        );
    }

    /**
     * Called several times per run: by the attachment lookup, the exception logger and cleanup.
     * For ScriptTaskOutputWriter only the first close saves the attachment. IOExceptions are
     * logged, not thrown, so the remaining cleanup steps still run.
     */
    private void closeWriter() {
        try {
            Writer writer = executionLog.getWriter();
            if (writer != null) {
                writer.close();
            }
        } catch (IOException e) {
            logger.warn("Error closing script output logger", e);
        }
    }

    /**
     * Closes before detaching, so output is saved even if nothing closed the writer earlier, then
     * clears the MDC key set in registerWriterForTask.
     */
    private void removeWriter() {
        closeWriter();
        executionLog.removeWriter();
        MDC.remove(MDC_KEY_TASK);
    }

    /**
     * Recognises sys.exit(0): the cause must be a Jython PyException whose type name is SystemExit
     * and whose text contains "SystemExit: 0". For example, sys.exit(1) yields "SystemExit: 1" and
     * returns false, and a non-Python cause returns false at once.
     */
    boolean isSystemExit0(ScriptException exception) {
        if (!(exception.getCause() instanceof PyException)) {
            return false;
        }

        PyException pyException = (PyException) exception.getCause();
        String pyExceptionText = pyException.toString();
        PyType pyExceptionType = (PyType) pyException.type;
        String pyExceptionTypeName = pyExceptionType.getName();

        return pyExceptionTypeName.equals("SystemExit") && pyExceptionText.contains("SystemExit: 0");
    }

    /**
     * Matches a Python KeyboardInterrupt by type name only; addExceptionToExecutionLog uses it to
     * keep such interruptions out of the server log's stack traces.
     */
    boolean isKeyboardInterrupt(ScriptException exception) {
        if (!(exception.getCause() instanceof PyException)) {
            return false;
        }

        PyException pyException = (PyException) exception.getCause();
        PyType pyExceptionType = (PyType) pyException.type;
        String pyExceptionTypeName = pyExceptionType.getName();

        return pyExceptionTypeName.equals("KeyboardInterrupt");
    }

    // Don't expose the full server path to the users
    protected String sanitizeServerPath(String message) {
        // Replaces every occurrence of the working directory with a placeholder. For example, with
        // user.dir /srv/app, "/srv/app/x.py failed" becomes "{ServerWorkingDirectory}/x.py
        // failed". Null stays null.
        return message == null ? null : message.replace(System.getProperty("user.dir"), "{ServerWorkingDirectory}");
    }

    /**
     * Checks the innermost cause, so the exception is found however many times the script engine
     * wrapped it.
     */
    private boolean isRestartPhasesException(ScriptException exception) {
        return ExceptionUtils.getRootCause(exception) instanceof RestartPhasesException;
    }

    /**
     * Allows a phase restart only when this task is the sole running automated task of the release
     * named by the exception. Example: that release has active automated tasks T1 (this one) and
     * T2, so the size is 2 and the run fails. If the exception names another release, this task is
     * absent and the run also fails.
     */
    private ScriptTaskResult onRestartPhasesException(RestartPhasesException ex, ThreadLocalWriterDecorator executionLog, BaseScriptTask task, ScriptTaskResults scriptTaskResults) {
        List<String> runningAutomatedTaskIds = getRunningAutomatedTasks(ex);
        String executionId = task.getExecutionId();
        String taskId = task.getId();
        if (!runningAutomatedTaskIds.contains(taskId)) {
            String logMessage = "You can not restart phases in another release when an automated task is running";
            return onScriptTaskException(logMessage, ex, executionId, executionLog, scriptTaskResults, taskId);
        }
        if (runningAutomatedTaskIds.size() > 1) {
            String logMessage = "You can not restart phases when there are other automated task running";
            return onScriptTaskException(logMessage, ex, executionId, executionLog, scriptTaskResults, taskId);
        }

        // The restart result carries an empty log and no attachment id, and passes the exception
        // on.
        return new RestartScriptTaskResult(taskId, executionId, "", Option.empty(), scriptTaskResults, ex, getCurrentAuthentication());
    }

    /**
     * Writing the exception into the output also closes the writer and stores the attachment; the
     * failure then carries the log text and the attachment id.
     */
    private FailureScriptTaskResult onScriptTaskException(String message, Exception ex, String executionId, ThreadLocalWriterDecorator executionLog, ScriptTaskResults scriptTaskResults, String taskId) {
        addExceptionToExecutionLog(ex, executionLog, message, taskId);
        return new FailureScriptTaskResult(taskId, executionId, executionLog.toString(),
                getAttachmentIdFromExecutionLog(executionLog), scriptTaskResults, getCurrentAuthentication());
    }

    /**
     * Same rules as onRestartPhasesException, mapped to the custom script result types, which
     * carry no variable results.
     */
    private CustomScriptTaskResult onRestartPhasesExceptionCustomScript(RestartPhasesException ex, ThreadLocalWriterDecorator executionLog, BaseScriptTask task) {
        List<String> runningAutomatedTaskIds = getRunningAutomatedTasks(ex);
        String executionId = task.getExecutionId();
        String taskId = task.getId();
        if (!runningAutomatedTaskIds.contains(taskId)) {
            String logMessage = "You can not restart phases in another release when an automated task is running";
            return onCustomScriptException(logMessage, ex, executionId, executionLog, taskId);
        }
        if (runningAutomatedTaskIds.size() > 1) {
            String logMessage = "You can not restart phases when there are other automated task running";
            return onCustomScriptException(logMessage, ex, executionId, executionLog, taskId);
        }

        return new RestartCustomScriptTaskResult(taskId, executionId, "", Option.empty(), ex, getCurrentAuthentication());
    }

    /**
     * Loads the exception's release through releaseService and returns the ids of its active tasks
     * that are automated.
     */
    private List<String> getRunningAutomatedTasks(RestartPhasesException ex) {
        Release release = releaseService.findById(ex.getReleaseId());
        return release.getActiveTasks().stream().filter(Task::isAutomated).map(BaseConfigurationItem::getId).collect(Collectors.toList());
    }

    /**
     * Custom script counterpart of onScriptTaskException, without variable results.
     */
    private FailureCustomScriptTaskResult onCustomScriptException(String message, Exception ex, String executionId, ThreadLocalWriterDecorator executionLog, String taskId) {
        addExceptionToExecutionLog(ex, executionLog, message, taskId);
        return new FailureCustomScriptTaskResult(taskId, executionId, executionLog.toString(),
                getAttachmentIdFromExecutionLog(executionLog), getCurrentAuthentication());
    }

    /**
     * Closes first, so the attachment is saved before its id is read. The casts assume the
     * registered writer is an ExecutionOutputWriter wrapping a ScriptTaskOutputWriter, as
     * registerWriterForTask sets up. The id is null when there was no output or the save failed.
     */
    private Option<String> getAttachmentIdFromExecutionLog(ThreadLocalWriterDecorator executionLog) {
        closeWriter();
        return Option.apply((ExecutionOutputWriter) executionLog.getWriter())
                .map(executionOutputWriter -> ((ScriptTaskOutputWriter) executionOutputWriter.getWriter()))
                .map(ScriptTaskOutputWriter::getAttachmentId);
    }

    /**
     * Appends a header and the sanitized exception text to the output, then flushes and closes so
     * the text reaches the attachment. A failure while writing is only logged, so the caller still
     * returns its result.
     */
    private void addExceptionToExecutionLog(Exception exception, ThreadLocalWriterDecorator executionLog, String logMessage, String taskId) {
        if (exception instanceof ScriptException && !isKeyboardInterrupt((ScriptException) exception)) {
            // Use stack trace on server log only for the real exceptions that are reported by Python
            // but not for some artificial or internal ones.
            logger.warn(logMessage, taskId, exception);
        }

        // Objects.toString turns a null from sanitizeServerPath into an empty string.
        String defaultMessage = Objects.toString(sanitizeServerPath(exception.toString()), "");

        try {
            executionLog.append("Exception during execution:\n");
            executionLog.append(defaultMessage);
            executionLog.flush();
            closeWriter();

        } catch (Exception e) {
            logger.warn("Unable to update XL Release task: '{}'", taskId, e);
        }
    }

    /**
     * Builds the function handed to VariablesHolderForScriptContext. Given a VariablesUpdateHolder
     * with current and initial variables, it returns release, global and folder change sets
     * computed by scriptVariables.
     */
    private Function<VariablesUpdateHolder, ScriptTaskResults> variablesSynchronizationCallback(Task task) {
        return v -> {
                logger.debug("Synchronizing variables from script execution of task '{}'", task.getTitle());
                return new ScriptTaskResults(
                        scriptVariables.detectReleaseVariablesChanges(task, v),
                        scriptVariables.detectGlobalVariablesChanges(task, v),
                        scriptVariables.detectFolderVariablesChanges(task, v));
        };
    }

    /**
     * Reads the authentication of the current thread, which is the script user logged in by the
     * entry point, because results are built before the logout in finally.
     */
    private Authentication getCurrentAuthentication() {
        return SecurityContextHolder.getContext().getAuthentication();
    }

    /**
     * Only a java.lang.Boolean true counts; a String "True" or a number is not true.
     */
    private boolean isTrue(Object result) {
        return result instanceof Boolean && (Boolean) result;
    }

    /**
     * Only java.util.Date instances count; other date types are treated as non-dates.
     */
    private boolean isDate(Object result) {
        return result instanceof Date;
    }

    /**
     * Returns the latest Date among the arguments, with null and non-Date values ignored. For
     * example, (null, 10:00, 12:00) returns 12:00, and no Date at all returns null.
     */
    private Date pickLatestDate(Object... dates) {
        Date result = null;
        for (int i = 0; i < dates.length; i++) {
            // The strict before test keeps the first of several equal dates.
            if (dates[i] instanceof Date && (result == null || result.before((Date) dates[i]))) {
                result = (Date) dates[i];
            }
        }
        return result;
    }

    /**
     * Marker type for the serializable result payloads below.
     */
    public interface BaseScriptTaskResults extends Serializable {
    }

    /**
     * Output of a custom script run: output property values plus the data for scheduling a
     * possible next script.
     */
    public static class CustomScriptTaskResults implements BaseScriptTaskResults {
        private HashMap<String, Object> outputVariables = new HashMap<>();
        private String scriptExecutionId;
        private String statusLine;
        private String nextScriptPath;
        private Integer interval;

        /**
         * Copies the entries of the given map, though not its values, into its own HashMap, so
         * later changes to the argument's entries are not seen; null gives an empty map.
         */
        public CustomScriptTaskResults(Map<String, Object> outputVariables, String scriptExecutionId, String statusLine, String nextScriptPath, Integer interval) {
            if (null != outputVariables) {
                this.outputVariables.putAll(outputVariables);
            }
            this.scriptExecutionId = scriptExecutionId;
            this.statusLine = statusLine;
            this.nextScriptPath = nextScriptPath;
            this.interval = interval;
        }

        public Map<String, Object> getOutputVariables() {
            return outputVariables;
        }

        public String getScriptExecutionId() {
            return scriptExecutionId;
        }

        public String getStatusLine() {
            return statusLine;
        }

        public String getNextScriptPath() {
            return nextScriptPath;
        }

        public Integer getInterval() {
            return interval;
        }
    }

    /**
     * Release, global and folder variable change sets from one script run, as computed by the
     * synchronization callback.
     */
    public static class ScriptTaskResults implements BaseScriptTaskResults {
        private Changes.VariablesChanges releaseVariablesChanges;
        private Changes.VariablesChanges globalVariablesChanges;
        private Changes.VariablesChanges folderVariablesChanges;

        public ScriptTaskResults(Changes.VariablesChanges releaseVariablesChanges, Changes.VariablesChanges globalVariablesChanges, Changes.VariablesChanges folderVariablesChanges) {
            this.releaseVariablesChanges = releaseVariablesChanges;
            this.globalVariablesChanges = globalVariablesChanges;
            this.folderVariablesChanges = folderVariablesChanges;
        }

        public Changes.VariablesChanges getReleaseVariablesChanges() {
            return releaseVariablesChanges;
        }

        public Changes.VariablesChanges getGlobalVariablesChanges() {
            return globalVariablesChanges;
        }

        public Changes.VariablesChanges getFolderVariablesChanges() {
            return folderVariablesChanges;
        }
    }

    /**
     * Holds the current variable values after the script alongside the initial Variable snapshots,
     * for release, global and folder scope; the synchronization callback compares the two.
     */
    public static class VariablesUpdateHolder {
        private Map<String, Object> releaseVariables;
        private Map<String, Object> globalVariables;
        private Map<String, Object> folderVariables;
        private Map<String, Variable> initialReleaseVariables;
        private Map<String, Variable> initialGlobalVariables;
        private Map<String, Variable> initialFolderVariables;

        public VariablesUpdateHolder(Map<String, Object> releaseVariables,
                                     Map<String, Object> globalVariables,
                                     Map<String, Object> folderVariables,
                                     Map<String, Variable> initialReleaseVariables,
                                     Map<String, Variable> initialGlobalVariables,
                                     Map<String, Variable> initialFolderVariables) {
            this.releaseVariables = releaseVariables;
            this.globalVariables = globalVariables;
            this.folderVariables = folderVariables;
            this.initialReleaseVariables = initialReleaseVariables;
            this.initialGlobalVariables = initialGlobalVariables;
            this.initialFolderVariables = initialFolderVariables;
        }

        public Map<String, Object> getReleaseVariables() {
            return releaseVariables;
        }

        public Map<String, Object> getGlobalVariables() {
            return globalVariables;
        }

        public Map<String, Variable> getInitialReleaseVariables() {
            return initialReleaseVariables;
        }

        public Map<String, Variable> getInitialGlobalVariables() {
            return initialGlobalVariables;
        }

        public Map<String, Object> getFolderVariables() {
            return folderVariables;
        }

        public Map<String, Variable> getInitialFolderVariables() {
            return initialFolderVariables;
        }
    }

    /**
     * Sends every character to two places. The first is a DeferredFileOutputStream, which holds up
     * to maxCommentSize bytes in memory and then spills to a .log file in a fresh work directory.
     * The second is a RingWriter, which keeps the last maxCommentSize characters for toString.
     * Closing stores the complete output as a release attachment.
     */
    class ScriptTaskOutputWriter extends Writer {

        /**
         * Set after the first close, so later closes do not save a second attachment.
         */
        boolean closed = false;
        private final AttachmentService attachmentService;
        private final DeferredFileOutputStream dfos;
        private final OutputStreamWriter writer;
        private final RingWriter ringWriter;
        private final Task task;
        private final WorkDir workDir;
        private String attachmentId;

        public ScriptTaskOutputWriter(AttachmentService attachmentService, Task task) {
            this.attachmentService = attachmentService;
            int maxCommentSize = task.getMaxCommentSize();
            this.task = task;
            ringWriter = new RingWriter(maxCommentSize);
            // Each writer gets its own work directory, which every close deletes.
            WorkDirContext.initWorkdir();
            workDir = WorkDirContext.get();
            File workDirFile = new File(workDir.getPath());
            // The file name prefix is the task name. The threshold is the same number the ring
            // uses as a character count, but here it counts UTF-8 bytes.
            dfos = new DeferredFileOutputStream(maxCommentSize, task.getName(), ".log", workDirFile);
            writer = new OutputStreamWriter(dfos, StandardCharsets.UTF_8);
        }

        @Override
        public void write(char[] cbuf, int off, int len) throws IOException {
            writer.write(cbuf, off, len);
            ringWriter.write(cbuf, off, len);
        }

        @Override
        public void flush() throws IOException {
            writer.flush();
        }

        @Override
        public void close() throws IOException {
            writer.close();
            if (!closed) {
                saveArtifact();
            }
            workDir.delete();
            closed = true;
        }

        private void saveArtifact() {
            // Empty output stores no attachment and leaves attachmentId null.
            if (contentLength() > 0) {
                try (InputStream content = getContent()) {
                    // The name holds the current time to the second, so two saves within the same
                    // second get the same name.
                    String artifactName = new SimpleDateFormat("'script_output_'yyyyMMddHHmmss'.log'").format(new Date());
                    attachmentId = attachmentService.insertArtifact(task.getRelease(), artifactName, content);
                } catch (FileNotFoundException e) {
                    String msg = String.format("Unable to fetch script log file of a task '%s'", task.getId());
                    logger.warn(msg, e);
                    commentService.appendComment(task, null, msg);
                } catch (Exception e) {
                    logger.error("Unable to save attachment of a task '{}'.", task.getId(), e);
                    commentService.appendComment(task, null, "Unable to save attachment. Please check `xl-release.log`");
                }
            }
        }

        private long contentLength() {
            return dfos.getByteCount();
        }

        private InputStream getContent() throws FileNotFoundException {
            InputStream content;
            // Below the threshold the data is still in memory; otherwise it is read back from the
            // spilled file.
            if (dfos.isInMemory()) {
                content = new ByteArrayInputStream(dfos.getData());
            } else {
                content = new FileInputStream(dfos.getFile());
            }
            return content;
        }

        @Override
        public String toString() {
            // Returns only the tail kept by RingWriter, not the full output.
            return ringWriter.toString();
        }

        public String getAttachmentId() {
            return attachmentId;
        }
    }

    /**
     * Keeps only the most recent characters, up to its size. For example, with size 5, writing
     * "abcdefg" leaves "cdefg". flush and close do nothing.
     */
    static class RingWriter extends Writer {
        private CircularFifoQueue<Character> queue;

        public RingWriter(int size) {
            queue = new CircularFifoQueue<>(size);
        }

        @Override
        public void write(char[] cbuf, int off, int len) throws IOException {
            // Each char is boxed into the queue, which drops its oldest entry when full.
            for (int i = off; i < off + len; i++) {
                queue.add(cbuf[i]);
            }
        }

        @Override
        public void flush() throws IOException {

        }

        @Override
        public void close() throws IOException {

        }

        @Override
        public String toString() {
            // Concatenates the queued characters in order, oldest first.
            return queue.stream().collect(Collector.of(StringBuilder::new, StringBuilder::append, StringBuilder::append, StringBuilder::toString));
        }
    }

}
