package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Property;

/**
 * A task whose work is a script, run by the script service of its engine.
 */
public abstract class BaseScriptTask extends Task {

    @Property(defaultValue = "jython")
    private String engine = "jython";

    public String getEngine() {
        return engine;
    }

    @Override
    public boolean isAutomated() {
        return true;
    }
}
