package com.torrotro.xlrelease.events;

import java.util.List;

/**
 * The operations of a change, handed to the event bus before the change is stored and published after it.
 */
public class XLReleaseOperations {

    public static void runActionInterceptors(List<Object> operations, XLReleaseEventBus eventBus) {
        operations.forEach(eventBus::intercept);
    }

    public static void publishEvents(List<Object> operations, XLReleaseEventBus eventBus) {
        operations.forEach(eventBus::publish);
    }
}
