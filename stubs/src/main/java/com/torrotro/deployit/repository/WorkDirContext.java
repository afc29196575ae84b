// Stand-in for the platform's work directory context: the current thread's work directory, created on request.
package com.torrotro.deployit.repository;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class WorkDirContext {

    private static final String WORK_DIR_PROPERTY = "xl.repository.workDir";
    private static final String DEFAULT_WORK_DIR = "work";
    private static final String DEFAULT_PREFIX = "work";

    private static final ThreadLocal<WorkDir> CURRENT = new ThreadLocal<>();

    private WorkDirContext() {
    }

    public static void initWorkdir() {
        initWorkdir(DEFAULT_PREFIX);
    }

    public static void initWorkdir(String prefix) {
        Path base = Paths.get(System.getProperty(WORK_DIR_PROPERTY, DEFAULT_WORK_DIR));
        try {
            Files.createDirectories(base);
            CURRENT.set(new WorkDir(Files.createTempDirectory(base, prefix)));
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot create a work directory under " + base.toAbsolutePath(), e);
        }
    }

    public static WorkDir get() {
        return CURRENT.get();
    }

    public static void clear() {
        CURRENT.remove();
    }
}
