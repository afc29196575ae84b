package com.torrotro.xlrelease.domain;

/**
 * Asks for a welcome release for a user who just got a profile.
 */
public record StartWelcomeReleaseEvent(String username, String displayName) {
}
