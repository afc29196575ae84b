package com.torrotro.xlrelease.service;

import com.torrotro.xlrelease.domain.Comment;

/**
 * Keeps comment texts within the task's maximum comment size: a longer text keeps its beginning, between the prefix
 * that says it was cut and the suffix that marks the cut, and the whole stays within the maximum.
 */
public class CommentServiceHelper {

    public static void updateCommentText(Comment comment, String text, int maxCommentSize, String prefix, String suffix) {
        comment.setText(truncate(text, maxCommentSize, prefix, suffix));
    }

    /**
     * A comment that was already cut takes no more text: the text would follow the cut.
     */
    public static void appendCommentText(Comment comment, String text, int maxCommentSize, String prefix, String suffix) {
        String current = comment.getText() == null ? "" : comment.getText();
        if (current.startsWith(prefix) && current.endsWith(suffix)) {
            return;
        }
        comment.setText(truncate(current + (text == null ? "" : text), maxCommentSize, prefix, suffix));
    }

    private static String truncate(String text, int maxCommentSize, String prefix, String suffix) {
        if (text == null || text.length() <= maxCommentSize) {
            return text;
        }
        int kept = Math.max(0, maxCommentSize - prefix.length() - suffix.length());
        return prefix + text.substring(0, kept) + suffix;
    }
}
