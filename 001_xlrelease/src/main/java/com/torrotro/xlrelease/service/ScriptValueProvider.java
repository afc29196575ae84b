package com.torrotro.xlrelease.service;

import com.torrotro.xlrelease.domain.variables.ScriptValueProviderConfiguration;
import com.torrotro.xlrelease.domain.variables.ValueProvider;
import com.torrotro.xlrelease.script.jython.JythonScriptService;

import java.util.ArrayList;
import java.util.Collection;

import org.springframework.stereotype.Component;

/**
 * Possible values of a variable, from the Jython script of its value provider (the list it sets as `result`).
 */
@Component
public class ScriptValueProvider implements ValueProvider<Object, ScriptValueProviderConfiguration> {

    private final JythonScriptService scriptService;

    public ScriptValueProvider(JythonScriptService scriptService) {
        this.scriptService = scriptService;
    }

    /**
     * The values are copied out of the Python list the script made; a failed script gives null.
     */
    @Override
    public Collection<Object> possibleValues(ScriptValueProviderConfiguration configuration) {
        Collection<Object> values = scriptService.executeScriptValueProvider(configuration);
        return values == null ? null : new ArrayList<>(values);
    }

    @Override
    public Class<ScriptValueProviderConfiguration> getValueProviderConfigurationClass() {
        return ScriptValueProviderConfiguration.class;
    }
}
