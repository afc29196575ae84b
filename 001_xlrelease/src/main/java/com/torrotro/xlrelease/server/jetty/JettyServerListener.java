package com.torrotro.xlrelease.server.jetty;

import com.torrotro.deployit.ServerConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.web.context.WebServerInitializedEvent;
import org.springframework.context.ApplicationListener;

/**
 * Tells where the server can be reached once the web server is listening.
 */
public class JettyServerListener implements ApplicationListener<WebServerInitializedEvent> {

    private static final Logger logger = LoggerFactory.getLogger(JettyServerListener.class);

    private final ServerConfiguration serverConfiguration;

    public JettyServerListener(ServerConfiguration serverConfiguration) {
        this.serverConfiguration = serverConfiguration;
    }

    @Override
    public void onApplicationEvent(WebServerInitializedEvent event) {
        // Without server.url, the port really listened on: http.port may be 0 (any free port).
        String url = event.getApplicationContext().getEnvironment().getProperty("server.url",
                (serverConfiguration.isSsl() ? "https" : "http") + "://localhost:" + event.getWebServer().getPort() + "/");
        logger.info("Server is up and running at {}", url);
    }
}
