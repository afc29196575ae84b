package com.torrotro.xlrelease.script;

/**
 * One script of a context, run in order with the others.
 *
 * @param name what logs call the script
 * @param wrap whether the script sees the lists of bindings to wrap and unwrap
 * @param checkPermissions whether the script runs with the sandbox permissions (a user's script), or without (the
 *                         server's own code)
 */
public record XlrScript(String name, Source scriptSource, boolean wrap, boolean checkPermissions) {

    public record Source(String scriptContent) {
    }
}
