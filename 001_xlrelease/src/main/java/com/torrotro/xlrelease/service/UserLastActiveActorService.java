package com.torrotro.xlrelease.service;

import com.torrotro.xlrelease.repository.UserProfileRepository;

import java.util.Date;

import org.springframework.stereotype.Service;

/**
 * Records when a user was last active; a user without a profile is left without one.
 */
@Service
public class UserLastActiveActorService {

    private final UserProfileRepository userProfileRepository;

    public UserLastActiveActorService(UserProfileRepository userProfileRepository) {
        this.userProfileRepository = userProfileRepository;
    }

    public void updateLastActive(String username) {
        userProfileRepository.updateLastActive(username.toLowerCase(), new Date());
    }
}
