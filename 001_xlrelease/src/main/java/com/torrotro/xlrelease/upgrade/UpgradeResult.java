package com.torrotro.xlrelease.upgrade;

import java.util.List;

/**
 * Whether an upgrade of imported content succeeded, and what it had to change that the user should know of.
 */
public class UpgradeResult {
    private final boolean success;
    private final List<String> warnings;

    public UpgradeResult(boolean success, List<String> warnings) {
        this.success = success;
        this.warnings = warnings;
    }

    public boolean isSuccess() {
        return success;
    }

    public List<String> getWarnings() {
        return warnings;
    }
}
