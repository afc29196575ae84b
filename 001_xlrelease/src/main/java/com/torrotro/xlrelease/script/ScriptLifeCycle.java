package com.torrotro.xlrelease.script;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * Tracks script runs by execution id: registered when scheduled, running on a thread between start and end, and
 * aborted by interrupting that thread, which a Jython script sees as KeyboardInterrupt.
 */
@Component
public class ScriptLifeCycle {

    private final Map<String, Execution> executions = new ConcurrentHashMap<>();

    /**
     * Keeps the id known while a next run of the same execution waits to be scheduled.
     */
    public void preregister(String executionId) {
        executions.putIfAbsent(executionId, new Execution());
    }

    public void register(String executionId) {
        executions.putIfAbsent(executionId, new Execution());
    }

    public boolean isRegistered(String executionId) {
        return executionId != null && executions.containsKey(executionId);
    }

    public void start(String executionId) {
        Execution execution = executions.computeIfAbsent(executionId, id -> new Execution());
        if (execution.abortRequested) {
            throw new IllegalStateException(String.format("Script execution %s was aborted before it started", executionId));
        }
        execution.thread = Thread.currentThread();
    }

    public void end(String executionId) {
        Execution execution = executions.get(executionId);
        if (execution != null) {
            execution.thread = null;
        }
        // An abort that came in as the script ended must not reach the next work of this pooled thread.
        Thread.interrupted();
    }

    public void unregister(String executionId) {
        executions.remove(executionId);
    }

    /**
     * Clears what the previous script of the same execution left, before the next one starts.
     */
    public void reset(String executionId) {
        executions.put(executionId, new Execution());
    }

    public void tryAborting(String executionId) {
        Execution execution = executionId == null ? null : executions.get(executionId);
        if (execution != null) {
            execution.abortRequested = true;
            Thread thread = execution.thread;
            if (thread != null) {
                thread.interrupt();
            }
        }
    }

    private static class Execution {
        private volatile Thread thread;
        private volatile boolean abortRequested;
    }
}
