/*
 * Carries the user profile that was just deleted, for subscribers.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.UserProfile;

public record UserProfileDeletedEvent(UserProfile userProfile) {
}
