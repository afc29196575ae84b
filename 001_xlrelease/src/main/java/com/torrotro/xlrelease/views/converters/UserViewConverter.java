/*
 * Resolves a username to a user view by looking up its profile. When the lookup returns null, the
 * view keeps only the username, with name and email null, so an unknown user is still shown.
 */
package com.torrotro.xlrelease.views.converters;

import com.torrotro.xlrelease.domain.UserProfile;
import com.torrotro.xlrelease.service.UserProfileService;
import com.torrotro.xlrelease.views.UserView;

import org.springframework.stereotype.Component;

@Component
public class UserViewConverter {

    private final UserProfileService userProfileService;

    public UserViewConverter(UserProfileService userProfileService) {
        this.userProfileService = userProfileService;
    }

    public UserView toUserView(String username) {
        UserProfile profile = userProfileService.findByUsername(username);
        if (profile == null) {
            return new UserView(username, null, null);
        }
        return new UserView(username, profile.getFullName(), profile.getEmail());
    }
}
