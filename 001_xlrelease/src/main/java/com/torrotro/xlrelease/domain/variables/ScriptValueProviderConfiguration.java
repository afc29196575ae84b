package com.torrotro.xlrelease.domain.variables;

/**
 * Possible values computed by a Jython script that sets `result`; plugin types extend
 * xlrelease.ScriptValueProviderConfiguration, with the script at their scriptLocation or "<prefix>/<Name>.py".
 */
public class ScriptValueProviderConfiguration extends ValueProviderConfiguration {

    public String getScriptLocation() {
        Object location = hasProperty("scriptLocation") ? getProperty("scriptLocation") : null;
        return location != null ? location.toString() : getType().getPrefix() + "/" + getType().getName() + ".py";
    }
}
