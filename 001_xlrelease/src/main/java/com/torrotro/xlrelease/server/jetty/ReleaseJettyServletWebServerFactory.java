package com.torrotro.xlrelease.server.jetty;

import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.xlrelease.config.XlrConfig;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.springframework.boot.web.embedded.jetty.JettyServletWebServerFactory;

/**
 * The Jetty factory of the server: listens on the address and port of xl-release-server.conf, through the one
 * connector (HTTP or HTTPS) that ReleaseJettyServerCustomizer sets up.
 */
public class ReleaseJettyServletWebServerFactory extends JettyServletWebServerFactory {

    public ReleaseJettyServletWebServerFactory(ServerConfiguration serverConfiguration, XlrConfig xlrConfig) {
        setPort(serverConfiguration.getHttpPort());
        setAddress(bindAddress(serverConfiguration.getHttpBindAddress()));
        addServerCustomizers(ReleaseJettyServerCustomizer.create(serverConfiguration, xlrConfig));
    }

    private static InetAddress bindAddress(String host) {
        try {
            return InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Unknown http.bind.address '" + host + "'", e);
        }
    }
}
