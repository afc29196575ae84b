package com.torrotro.xlrelease.api.v1.forms;

/**
 * A release to create from a template and start at once.
 */
public class StartRelease extends CreateRelease {
}
