// Stand-in for the platform's work directory: a scratch directory that is removed with all its content.
package com.torrotro.deployit.repository;

import java.io.IOException;
import java.nio.file.Path;

import org.springframework.util.FileSystemUtils;

public class WorkDir {

    private final Path path;

    public WorkDir(Path path) {
        this.path = path;
    }

    public String getPath() {
        return path.toString();
    }

    public void delete() throws IOException {
        FileSystemUtils.deleteRecursively(path);
    }
}
