package com.torrotro.deployit.plumbing;

import com.torrotro.deployit.plumbing.scheduler.Scheduler;
import com.torrotro.xlrelease.script.TruncatingCommentUpdater;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Collects a script's output and hands what came since the last time to the comment updater at a fixed interval, so
 * that the task's comment follows a running script.
 */
public class PollingExecutionOutputHandler {

    private final TruncatingCommentUpdater commentUpdater;
    private final boolean pushOnClose;
    private final StringBuilder collected = new StringBuilder();
    private ScheduledFuture<?> polling;
    private boolean closed;

    private PollingExecutionOutputHandler(TruncatingCommentUpdater commentUpdater, boolean pushOnClose) {
        this.commentUpdater = commentUpdater;
        this.pushOnClose = pushOnClose;
    }

    /**
     * @param pushOnClose whether the output collected since the last interval is handed over when the output ends
     * @param initialDelay milliseconds before the first hand-over
     * @param interval milliseconds between hand-overs
     */
    public static PollingExecutionOutputHandler pollingHandler(Scheduler scheduler, TruncatingCommentUpdater commentUpdater, boolean pushOnClose,
                                                               long initialDelay, long interval) {
        PollingExecutionOutputHandler handler = new PollingExecutionOutputHandler(commentUpdater, pushOnClose);
        handler.polling = scheduler.scheduleWithFixedDelay(handler::push, initialDelay, interval, TimeUnit.MILLISECONDS);
        return handler;
    }

    public void handle(String output) {
        synchronized (collected) {
            if (!closed) {
                collected.append(output);
            }
        }
    }

    public void close() {
        synchronized (collected) {
            if (closed) {
                return;
            }
            closed = true;
        }
        polling.cancel(false);
        if (pushOnClose) {
            push();
        }
    }

    /**
     * One hand-over at a time, so that parts reach the comment in the order they were written.
     */
    private synchronized void push() {
        String output;
        synchronized (collected) {
            output = collected.toString();
            collected.setLength(0);
        }
        commentUpdater.update(output);
    }
}
