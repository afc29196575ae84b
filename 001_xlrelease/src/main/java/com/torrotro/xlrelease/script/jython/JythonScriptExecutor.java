package com.torrotro.xlrelease.script.jython;

import com.torrotro.xlrelease.config.XlrConfig;
import com.torrotro.xlrelease.script.Jsr223EngineFactory;
import com.torrotro.xlrelease.script.Jsr223ScriptExecutor;
import com.torrotro.xlrelease.script.ScriptPermissionsProvider;

import java.security.AccessControlContext;

import javax.script.ScriptContext;
import javax.script.ScriptEngine;

import org.springframework.stereotype.Component;

@Component
public class JythonScriptExecutor extends Jsr223ScriptExecutor {

    public JythonScriptExecutor(Jsr223EngineFactory engineFactory, ScriptPermissionsProvider scriptPermissionsProvider, XlrConfig xlrConfig) {
        super(engineFactory, scriptPermissionsProvider, xlrConfig);
    }

    @Override
    protected Object evalScriptPrivileged(ScriptEngine engine, String scriptContent, ScriptContext scriptContext, AccessControlContext acc) throws Exception {
        return doPrivileged(engine, scriptContent, scriptContext, acc);
    }
}
