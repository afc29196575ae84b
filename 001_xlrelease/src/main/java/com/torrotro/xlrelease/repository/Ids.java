/*
 * Works on slash-separated ids as plain strings. The name is the last segment, and the kind of an
 * id is taken from how that name starts. The release, phase and folder of a nested id are found by
 * cutting the path after the matching segment.
 */
package com.torrotro.xlrelease.repository;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Ids are paths: Applications[/FolderN...]/ReleaseN/PhaseN/TaskN[/TaskN...]; variables, comments and attachments sit
 * under the item that holds them.
 */
public class Ids {
    public static final String ROOT = "Applications";
    public static final String SEPARATOR = "/";

    public static String getName(String id) {
        // An id with no slash is returned whole, because lastIndexOf gives -1 and the substring
        // starts at 0.
        return id.substring(id.lastIndexOf(SEPARATOR) + 1);
    }

    public static String getParentId(String id) {
        int index = id.lastIndexOf(SEPARATOR);
        // An id with no slash, such as "Applications", has no parent and gives null.
        return index < 0 ? null : id.substring(0, index);
    }

    public static String releaseIdFrom(String id) {
        // For "Applications/Folder1/Release2/Phase3/Task4" this gives
        // "Applications/Folder1/Release2".
        return prefixUpTo(id, "Release");
    }

    public static String phaseIdFrom(String id) {
        return prefixUpTo(id, "Phase");
    }

    public static boolean isReleaseId(String id) {
        return id != null && getName(id).startsWith("Release");
    }

    public static boolean isPhaseId(String id) {
        return id != null && getName(id).startsWith("Phase");
    }

    public static boolean isTaskId(String id) {
        return id != null && getName(id).startsWith("Task");
    }

    public static boolean isFolderId(String id) {
        return id != null && getName(id).startsWith("Folder");
    }

    /**
     * The folder holding a release or template; the root "Applications" when it is in no folder.
     */
    public static String findFolderId(String id) {
        // For "Applications/Release2/Phase3" the release id is "Applications/Release2", so the
        // folder is "Applications". An id without a Release segment throws.
        return getParentId(releaseIdFrom(id));
    }

    public static boolean isInRootFolder(String id) {
        return ROOT.equals(findFolderId(id));
    }

    public static boolean isNullId(String id) {
        // Blank ids and the literal text "null" also count as no id.
        return id == null || id.trim().isEmpty() || "null".equals(id);
    }

    private static String prefixUpTo(String id, String segmentPrefix) {
        // The first segment that starts with the prefix ends the result; the segments after it are
        // dropped.
        String[] segments = id.split(SEPARATOR);
        for (int i = 0; i < segments.length; i++) {
            if (segments[i].startsWith(segmentPrefix)) {
                return Arrays.stream(segments, 0, i + 1).collect(Collectors.joining(SEPARATOR));
            }
        }
        // Reached when no segment matches, for example when asking a folder id for its release.
        throw new IllegalArgumentException(String.format("'%s' holds no %s id", id, segmentPrefix));
    }
}
