package com.torrotro.xlrelease.script;

public interface ScriptExecutor {

    /** Executes the scripts of the given context and returns the result. */
    Object evalScript(XlrScriptContext context) throws Exception;
}
