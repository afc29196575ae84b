/*
 * Failure message templates, each filled with a single detail through String.format.
 */
package com.torrotro.xlrelease.domain;

public enum FailureReasons {
    /**
     * %n puts a line separator before the detail, so the error appears on its own line after
     * "Script execution failed.".
     */
    SCRIPT_TASK_FAILED("Script execution failed.%n%s"),
    SCRIPT_TASK_ABORTED("Task aborted. %s"),
    ABORT_SCRIPT_TASK_ABORTED("Abort script aborted. %s"),
    GATE_TASK_DEPENDS_ON_AN_ABORTED_RELEASE("The gate depends on release '%s', which was aborted."),
    CREATE_RELEASE_TASK_FAILED("Could not create the release: %s");

    private final String template;

    FailureReasons(String template) {
        this.template = template;
    }

    /**
     * A null detail comes out as the text "null".
     */
    public String format(String detail) {
        return String.format(template, detail);
    }
}
