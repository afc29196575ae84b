package com.torrotro.xlrelease.security;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.security.core.session.SessionInformation;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.stereotype.Service;

/**
 * Ends the sessions of a user. Only sessions stored in the database can be found by user: without session storage
 * there is no session registry, and the user's sessions end when they time out.
 */
@Service
public class SessionService {

    private final ObjectProvider<SessionRegistry> sessionRegistry;

    public SessionService(ObjectProvider<SessionRegistry> sessionRegistry) {
        this.sessionRegistry = sessionRegistry;
    }

    public void disconnect(String username) {
        sessionRegistry.ifAvailable(registry ->
                registry.getAllSessions(username, false).forEach(SessionInformation::expireNow));
    }
}
