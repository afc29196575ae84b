package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Property;

/**
 * Runs the inline Jython script it holds.
 */
public class ScriptTask extends ResolvableScriptTask {

    @Property(category = "script")
    private String script;

    @Override
    public String getScript() {
        return script;
    }
}
