/*
 * Takes any object as an event; delivery is up to implementations.
 */
package com.torrotro.xlrelease.domain.events;

public interface EventBus {

    void publish(Object event);
}
