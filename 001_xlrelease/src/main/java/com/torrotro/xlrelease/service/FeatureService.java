package com.torrotro.xlrelease.service;

/**
 * Named on/off feature switch; stop() disables it by default.
 */
public interface FeatureService {

    String name();

    void enable();

    void disable();

    boolean isEnabled();

    default void stop() {
        disable();
    }
}
