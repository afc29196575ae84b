package com.torrotro.xlrelease.service;

import com.torrotro.xlrelease.domain.Changes;

/**
 * The post action was taken; nothing follows from it.
 */
public class NoOpResult implements PostActionResult {

    @Override
    public void handle(Changes changes) {
        // nothing follows
    }
}
