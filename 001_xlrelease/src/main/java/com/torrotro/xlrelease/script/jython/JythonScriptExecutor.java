package com.torrotro.xlrelease.script.jython;

import com.torrotro.xlrelease.config.XlrConfig;
import com.torrotro.xlrelease.script.Jsr223EngineFactory;
import com.torrotro.xlrelease.script.Jsr223ScriptExecutor;
import com.torrotro.xlrelease.script.ScriptPermissionsProvider;

import java.security.AccessControlContext;

import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.python.core.PyException;
import org.springframework.stereotype.Component;

@Component
public class JythonScriptExecutor extends Jsr223ScriptExecutor {

    public JythonScriptExecutor(Jsr223EngineFactory engineFactory, ScriptPermissionsProvider scriptPermissionsProvider, XlrConfig xlrConfig) {
        super(engineFactory, scriptPermissionsProvider, xlrConfig);
    }

    @Override
    protected Object evalScriptPrivileged(ScriptEngine engine, String scriptContent, ScriptContext scriptContext, AccessControlContext acc) throws Exception {
        try {
            return doPrivileged(engine, scriptContent, scriptContext, acc);
        } catch (ScriptException e) {
            // A Java exception that the script raises itself (e.g. RestartPhasesException) comes without the cause
            // Jython gives the ones thrown by Java code; it is linked the same way, so callers find it as root cause.
            if (e.getCause() instanceof PyException && e.getCause().getCause() == null) {
                Object raised = ((PyException) e.getCause()).value.__tojava__(Throwable.class);
                if (raised instanceof Throwable) {
                    e.getCause().initCause((Throwable) raised);
                }
            }
            throw e;
        }
    }
}
