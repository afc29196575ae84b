package com.torrotro.xlrelease.domain.utils;

import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.json.CiJson;

/**
 * Deep copies of releases and their parts. A task is copied with its whole release, so the copy still reaches its
 * release and phase.
 */
public class ReleaseCloneHelper {

    @SuppressWarnings("unchecked")
    public static <T> T clone(T item) {
        if (item instanceof Task && ((Task) item).getRelease() != null) {
            Task task = (Task) item;
            return (T) clone(task.getRelease()).getTask(task.getId());
        }
        if (item instanceof Release) {
            Release copy = CiJson.copy((Release) item);
            ((Release) item).copyDecorationsTo(copy);
            return (T) copy;
        }
        return CiJson.copy(item);
    }
}
