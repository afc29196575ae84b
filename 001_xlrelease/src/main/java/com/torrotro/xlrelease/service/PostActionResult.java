package com.torrotro.xlrelease.service;

import com.torrotro.xlrelease.domain.Changes;

/**
 * What came of a post action; handling it may add to a second batch of changes.
 */
public interface PostActionResult {

    void handle(Changes changes);
}
