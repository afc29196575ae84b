package com.torrotro.xlrelease.server.jetty;

import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.xlrelease.config.XlrConfig;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.session.SessionHandler;
import org.springframework.boot.web.embedded.jetty.JettyServerCustomizer;

/**
 * Applies the session timeout of xl-release-server.conf to the sessions Jetty keeps itself (those not stored in the
 * database). As a JettyServerCustomizer bean it is added to the factory by CustomJettyConfiguration.
 */
public class JettyServer implements JettyServerCustomizer {

    // A timeout of 0 minutes means "no timeout"; sessions then live 30 days, as database sessions do.
    private static final int NO_TIMEOUT_SECONDS = 60 * 60 * 24 * 30;

    private final int sessionTimeoutSeconds;

    public JettyServer(ServerConfiguration serverConfiguration, XlrConfig xlrConfig) {
        int timeoutSeconds = serverConfiguration.getClientSessionTimeoutMinutes() * 60;
        this.sessionTimeoutSeconds = timeoutSeconds == 0 ? NO_TIMEOUT_SECONDS : timeoutSeconds;
    }

    @Override
    public void customize(Server server) {
        SessionHandler sessionHandler = server.getChildHandlerByClass(SessionHandler.class);
        if (sessionHandler != null) {
            sessionHandler.setMaxInactiveInterval(sessionTimeoutSeconds);
        }
    }
}
