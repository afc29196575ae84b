/*
 * Applies the results of a finished script to the task's release and gathers what must be saved
 * into a Changes object. For a plain script task, the release, global and folder variable changes
 * go to ScriptVariables and the release is marked changed. For a custom script task, the output
 * properties are set on the script and copied into mapped release variables. Its status line is
 * set, the next script is scheduled, the task is marked changed, and a post action is added when
 * another script must run. Any other pairing of results and task gives empty changes.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.xlrelease.domain.Changes;
import com.torrotro.xlrelease.domain.CustomScriptTask;
import com.torrotro.xlrelease.domain.PythonScript;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.script.DefaultScriptService.BaseScriptTaskResults;
import com.torrotro.xlrelease.script.DefaultScriptService.CustomScriptTaskResults;
import com.torrotro.xlrelease.script.DefaultScriptService.ScriptTaskResults;
import com.torrotro.xlrelease.script.ScriptVariables;
import com.torrotro.xlrelease.variable.VariableHelper;

import org.springframework.stereotype.Service;

/**
 * Turns what a script left behind into changes: variables it changed, and for a custom script task its output
 * properties (into the variables they are mapped to), status line and next script.
 */
@Service
public class ScriptResultsService {

    /**
     * Prefix of the variable mapping keys for the script's outputs: an output named result is
     * looked up under pythonScript.result.
     */
    private static final String PYTHON_SCRIPT_PREFIX = "pythonScript.";

    private final ScriptVariables scriptVariables;

    public ScriptResultsService(ScriptVariables scriptVariables) {
        this.scriptVariables = scriptVariables;
    }

    public Changes resolveScriptTaskResults(Task task, BaseScriptTaskResults results) {
        Changes changes = new Changes();
        if (results instanceof ScriptTaskResults) {
            ScriptTaskResults scriptTaskResults = (ScriptTaskResults) results;
            // Each kind of change is optional, and a null one is skipped.
            if (scriptTaskResults.getReleaseVariablesChanges() != null) {
                scriptVariables.processReleaseVariablesChanges(task.getRelease(), scriptTaskResults.getReleaseVariablesChanges());
            }
            if (scriptTaskResults.getGlobalVariablesChanges() != null) {
                scriptVariables.processGlobalVariablesChanges(scriptTaskResults.getGlobalVariablesChanges());
            }
            if (scriptTaskResults.getFolderVariablesChanges() != null) {
                scriptVariables.processFolderVariablesChanges(scriptTaskResults.getFolderVariablesChanges());
            }
            // The release is marked changed even when none of the three kinds of change was given.
            changes.update(task.getRelease());
        } else if (results instanceof CustomScriptTaskResults && task instanceof CustomScriptTask) {
            CustomScriptTask customScriptTask = (CustomScriptTask) task;
            CustomScriptTaskResults customResults = (CustomScriptTaskResults) results;
            PythonScript pythonScript = customScriptTask.getPythonScript();
            Release release = task.getRelease();
            customResults.getOutputVariables().forEach((name, value) -> {
                // An output that is not a property of the script is not set on it, but it may
                // still reach a mapped variable.
                if (pythonScript.hasProperty(name)) {
                    pythonScript.setProperty(name, value);
                }
                String mappedVariable = customScriptTask.getVariableMapping().get(PYTHON_SCRIPT_PREFIX + name);
                if (mappedVariable != null) {
                    // The mapped name is stripped of variable syntax before the lookup; a name
                    // with no matching release variable is ignored.
                    Variable variable = release.getVariablesByKeys().get(VariableHelper.withoutVariableSyntax(mappedVariable));
                    if (variable != null) {
                        variable.setUntypedValue(value);
                    }
                }
            });
            customScriptTask.setStatusLine(customResults.getStatusLine());
            // Scheduling comes before the check below, which reads whether a next script is now
            // set.
            customScriptTask.schedule(customResults.getNextScriptPath(), customResults.getInterval());
            changes.update(customScriptTask);
            // No next script is queued while an abort script is in progress.
            if (customScriptTask.hasNextScriptToExecute() && !customScriptTask.isAbortScriptInProgress()) {
                changes.addPostAction(PostAction.executeNextCustomScriptPath(customScriptTask));
            }
        }
        return changes;
    }
}
