// Stand-in for the platform's script output writer: one shared Writer that forwards to the current thread's writer.
package com.torrotro.platform.script.jython;

import java.io.IOException;
import java.io.Writer;

public class ThreadLocalWriterDecorator extends Writer {

    private final ThreadLocal<Writer> delegate = new ThreadLocal<>();

    public void registerWriter(Writer writer) {
        delegate.set(writer);
    }

    public Writer getWriter() {
        return delegate.get();
    }

    public void removeWriter() {
        delegate.remove();
    }

    // Output of a thread with no registered writer is dropped.
    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
        Writer writer = delegate.get();
        if (writer != null) {
            writer.write(cbuf, off, len);
        }
    }

    @Override
    public void flush() throws IOException {
        Writer writer = delegate.get();
        if (writer != null) {
            writer.flush();
        }
    }

    @Override
    public void close() throws IOException {
        Writer writer = delegate.get();
        if (writer != null) {
            writer.close();
        }
    }

    // The writer chain returns the captured output text from toString().
    @Override
    public String toString() {
        Writer writer = delegate.get();
        return writer != null ? writer.toString() : "";
    }
}
