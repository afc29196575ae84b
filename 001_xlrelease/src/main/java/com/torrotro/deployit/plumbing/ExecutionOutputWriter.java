package com.torrotro.deployit.plumbing;

import com.torrotro.xlrelease.script.OutputHandler;
import com.torrotro.xlrelease.utils.SensitiveValueScrubber;

import java.io.IOException;
import java.io.Writer;

/**
 * The output of a script: sensitive values are scrubbed from it, then it goes to the wrapped writer, to the handler
 * line by line and to the polling handler. Text is passed on in whole lines, so that a value written in parts is
 * still scrubbed; the last, unfinished line goes when the writer is closed.
 */
public class ExecutionOutputWriter extends Writer {

    private final SensitiveValueScrubber scrubber;
    private final Writer writer;
    private final OutputHandler outputHandler;
    private final PollingExecutionOutputHandler pollingHandler;
    private final StringBuilder unfinishedLine = new StringBuilder();
    private boolean closed;

    public ExecutionOutputWriter(SensitiveValueScrubber scrubber, Writer writer, OutputHandler outputHandler) {
        this(scrubber, writer, outputHandler, null);
    }

    public ExecutionOutputWriter(SensitiveValueScrubber scrubber, Writer writer, OutputHandler outputHandler, PollingExecutionOutputHandler pollingHandler) {
        this.scrubber = scrubber;
        this.writer = writer;
        this.outputHandler = outputHandler;
        this.pollingHandler = pollingHandler;
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
        synchronized (lock) {
            unfinishedLine.append(cbuf, off, len);
            int end = unfinishedLine.lastIndexOf("\n") + 1;
            if (end > 0) {
                String lines = unfinishedLine.substring(0, end);
                unfinishedLine.delete(0, end);
                pass(lines);
            }
        }
    }

    /**
     * Keeps the unfinished line: scripts flush after parts of a line.
     */
    @Override
    public void flush() throws IOException {
        synchronized (lock) {
            writer.flush();
        }
    }

    /**
     * Closing again does nothing: the output of a run is closed once its result is known and once more when the
     * run ends.
     */
    @Override
    public void close() throws IOException {
        synchronized (lock) {
            if (closed) {
                return;
            }
            closed = true;
            if (unfinishedLine.length() > 0) {
                pass(unfinishedLine.toString());
                unfinishedLine.setLength(0);
            }
            writer.flush();
            writer.close();
        }
        if (pollingHandler != null) {
            pollingHandler.close();
        }
    }

    public Writer getWriter() {
        return writer;
    }

    @Override
    public String toString() {
        return writer.toString();
    }

    private void pass(String text) throws IOException {
        String scrubbed = scrubber.scrub(text);
        writer.write(scrubbed);
        for (String line : scrubbed.split("\r?\n")) {
            outputHandler.handleLine(line);
        }
        if (pollingHandler != null) {
            pollingHandler.handle(scrubbed);
        }
    }
}
