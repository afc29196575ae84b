package com.torrotro.xlrelease.service;

import com.torrotro.xlrelease.domain.CustomScriptTask;
import com.torrotro.xlrelease.domain.Task;

/**
 * A step the engine takes once a change is stored, such as running the task that just started.
 */
public interface PostAction {

    PostActionResult accept(ExecutionServiceVisitor visitor);

    static PostAction executeTask(Task task) {
        return visitor -> visitor.executeTaskOrQueue(task);
    }

    static PostAction executePrecondition(Task task) {
        return visitor -> visitor.executePrecondition(task);
    }

    static PostAction executeFacetCheck(Task task) {
        return visitor -> visitor.executeFacetCheck(task);
    }

    static PostAction executeNextCustomScriptPath(CustomScriptTask task) {
        return visitor -> visitor.executeNextCustomScriptPath(task);
    }

    // The failure handler and abort script steps are only offered by the execution service itself.
    static PostAction executeFailureHandler(Task task) {
        return visitor -> ((ExecutionService) visitor).executeFailureHandler(task);
    }

    static PostAction executeAbortScript(Task task) {
        return visitor -> ((ExecutionService) visitor).executeAbortScript(task);
    }
}
