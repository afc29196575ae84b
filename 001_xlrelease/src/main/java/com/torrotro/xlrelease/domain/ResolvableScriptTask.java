package com.torrotro.xlrelease.domain;

/**
 * A script task whose script text is part of the task, so variables are resolved in it before it runs.
 */
public abstract class ResolvableScriptTask extends BaseScriptTask {

    public abstract String getScript();
}
