/*
 * Holds the release, folder and global variables captured before a script runs and, once the
 * script context is set, reads the three variable maps the script left in its engine scope.
 * createScriptTaskResults pairs current and initial maps in a VariablesUpdateHolder and lets the
 * callback compute the results, so setScriptContext must come first for any changes to be seen.
 */
package com.torrotro.xlrelease.script;

import com.torrotro.xlrelease.domain.Changes;
import com.torrotro.xlrelease.domain.variables.Variable;

import java.util.Map;
import java.util.function.Function;

import javax.script.ScriptContext;

/**
 * The variables a script started with, and the context whose variable maps it changes; the callback turns the two
 * into the changes to save.
 */
public class VariablesHolderForScriptContext {

    private final Map<String, Variable> initialReleaseVariables;
    private final Map<String, Variable> initialFolderVariables;
    private final Map<String, Variable> initialGlobalVariables;
    private final Function<DefaultScriptService.VariablesUpdateHolder, DefaultScriptService.ScriptTaskResults> synchronizationCallback;
    /**
     * Not final: set after construction, and it stays null if the script never got a context.
     */
    private XlrScriptContext scriptContext;

    public VariablesHolderForScriptContext(Map<String, Variable> initialReleaseVariables,
                                           Map<String, Variable> initialFolderVariables,
                                           Map<String, Variable> initialGlobalVariables,
                                           Function<DefaultScriptService.VariablesUpdateHolder, DefaultScriptService.ScriptTaskResults> synchronizationCallback) {
        this.initialReleaseVariables = initialReleaseVariables;
        this.initialFolderVariables = initialFolderVariables;
        this.initialGlobalVariables = initialGlobalVariables;
        this.synchronizationCallback = synchronizationCallback;
    }

    public void setScriptContext(XlrScriptContext scriptContext) {
        this.scriptContext = scriptContext;
    }

    /**
     * Without a context the script never ran, so nothing changed.
     */
    public DefaultScriptService.ScriptTaskResults createScriptTaskResults() {
        if (scriptContext == null) {
            // Three empty change sets, one for each kind of variable, so this path still returns
            // non-null results.
            return new DefaultScriptService.ScriptTaskResults(new Changes.VariablesChanges(), new Changes.VariablesChanges(), new Changes.VariablesChanges());
        }
        // Note the holder's order: current maps go release, global, folder, and so do the initial
        // ones, while the fields and constructor go release, folder, global.
        return synchronizationCallback.apply(new DefaultScriptService.VariablesUpdateHolder(
                variables(XlrScriptContext.ATTRIBUTE_RELEASE_VARIABLES),
                variables(XlrScriptContext.ATTRIBUTE_GLOBAL_VARIABLES),
                variables(XlrScriptContext.ATTRIBUTE_FOLDER_VARIABLES),
                initialReleaseVariables,
                initialGlobalVariables,
                initialFolderVariables));
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> variables(String attribute) {
        // Unchecked cast: the builder stores these attributes as String-keyed maps; an attribute
        // absent from engine scope gives null.
        return (Map<String, Object>) scriptContext.getAttribute(attribute, ScriptContext.ENGINE_SCOPE);
    }
}
