package com.torrotro.xlrelease.service;

import com.torrotro.xlrelease.domain.CustomScriptTask;
import com.torrotro.xlrelease.domain.Task;

/**
 * The steps a post action can ask of the engine.
 */
public interface ExecutionServiceVisitor {

    PostActionResult executeTaskOrQueue(Task task);

    PostActionResult executePrecondition(Task task);

    PostActionResult executeFacetCheck(Task task);

    PostActionResult executeNextCustomScriptPath(CustomScriptTask task);
}
