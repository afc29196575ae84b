/*
 * Pairs a flag status with its comment, taken either from one plan item or as the most severe flag
 * among a release's tasks.
 */
package com.torrotro.xlrelease.views;

import com.torrotro.xlrelease.domain.PlanItem;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.status.FlagStatus;

import java.util.Comparator;

public class Flag {
    private final FlagStatus status;
    private final String comment;

    public Flag(FlagStatus status, String comment) {
        this.status = status;
        this.comment = comment;
    }

    public static Flag toFlag(PlanItem item) {
        return new Flag(item.getFlagStatus(), item.getFlagComment());
    }

    /**
     * The worst flag set on any task of the release; FlagStatus is declared from least to most severe.
     */
    public static Flag toItemFlag(Release release) {
        // Enum compareTo orders by declaration, and max keeps the first of equal elements, so a
        // tie goes to the task met first in getAllTasks; with no flagged task the result is status
        // OK with a null comment.
        return release.getAllTasks().stream()
                .filter(PlanItem::hasBeenFlagged)
                .max(Comparator.comparing(PlanItem::getFlagStatus))
                .map(Flag::toFlag)
                .orElse(new Flag(FlagStatus.OK, null));
    }

    public FlagStatus getStatus() {
        return status;
    }

    public String getComment() {
        return comment;
    }
}
