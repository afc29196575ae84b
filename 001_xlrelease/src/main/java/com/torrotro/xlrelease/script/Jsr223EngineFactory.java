package com.torrotro.xlrelease.script;

import com.torrotro.xlrelease.script.jython.SandboxAwarePackageManager;

import javax.script.ScriptEngine;

import org.python.jsr223.PyScriptEngineFactory;
import org.springframework.stereotype.Component;

/**
 * Jython's JSR-223 engines: one for sandboxed scripts and one for the others, so that the two never share an
 * interpreter.
 */
@Component
public class Jsr223EngineFactory {

    private final ScriptEngine unrestrictedEngine;
    private final ScriptEngine restrictedEngine;

    public Jsr223EngineFactory() {
        SandboxAwarePackageManager.install();
        PyScriptEngineFactory factory = new PyScriptEngineFactory();
        unrestrictedEngine = factory.getScriptEngine();
        restrictedEngine = factory.getScriptEngine();
    }

    public ScriptEngine getScriptEngine(boolean restricted) {
        return restricted ? restrictedEngine : unrestrictedEngine;
    }
}
