/*
 * Builds a JettyServerCustomizer that replaces the server's connectors with a single HTTP or HTTPS
 * connector built from ServerConfiguration, sets the idle and stop timeouts, and exposes Jetty
 * components over JMX. create returns a lambda, so nothing is configured until Spring Boot applies
 * the customizer to a server. The private helpers supply the TLS context factory when SSL is on
 * and the HTTP connection factory, which gets a metrics timer when XlrConfig enables metrics.
 */
package com.torrotro.xlrelease.server.jetty;

import com.codahale.metrics.Timer;
import com.codahale.metrics.jetty9.InstrumentedConnectionFactory;
import com.google.common.base.Strings;
import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.xlrelease.config.XlrConfig;
import com.torrotro.xlrelease.metrics.XlrMetricRegistry;

import java.lang.management.ManagementFactory;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.http.HttpCompliance;
import org.eclipse.jetty.jmx.MBeanContainer;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.web.embedded.jetty.JettyServerCustomizer;

public class ReleaseJettyServerCustomizer {
    private static final Logger logger = LoggerFactory.getLogger(ReleaseJettyServerCustomizer.class);

    private ReleaseJettyServerCustomizer() {
        // Uninstantiable class
    }

    public static JettyServerCustomizer create(ServerConfiguration serverConfiguration, XlrConfig xlrConfig) {
        return jettyServer -> {
            ServerConnector connector;
            if (serverConfiguration.isSsl()) {
                SslContextFactory.Server sslContextFactory = getSslContextFactory(serverConfiguration);
                // With SSL, the connector puts the TLS factory ahead of the HTTP factory, so each
                // connection completes a TLS handshake before HTTP parsing starts.
                connector = new ServerConnector(jettyServer, sslContextFactory, getHttpConnectionFactory(xlrConfig));
            } else {
                connector = new ServerConnector(jettyServer, getHttpConnectionFactory(xlrConfig));
            }
            // Jetty takes milliseconds here, so a connection idle for 30 seconds is closed; the
            // stop timeout below is 1 second.
            connector.setIdleTimeout(30_000);
            connector.setHost(serverConfiguration.getHttpBindAddress());
            connector.setPort(serverConfiguration.getHttpPort());

            // Setting the array replaces any connectors already on the server, leaving this one as
            // its only listener.
            jettyServer.setConnectors(new Connector[]{connector});
            logger.info("Connector listen {} on {}:{}",
                    serverConfiguration.isSsl() ? "secure" : "no-secure", connector.getHost(), connector.getPort());

            jettyServer.setStopTimeout(1_000);

            // The container is registered as an event listener, so components added to the server
            // later are exported as MBeans, and as a bean, so its lifecycle follows the server's.
            MBeanContainer mbContainer = new MBeanContainer(ManagementFactory.getPlatformMBeanServer());
            jettyServer.addEventListener(mbContainer);
            jettyServer.addBean(mbContainer);
        };
    }

    private static SslContextFactory.Server getSslContextFactory(ServerConfiguration serverConfiguration) {
        logger.debug("Setting up Jetty to use SSL");

        SslContextFactory.Server sslContextFactory = new SslContextFactory.Server();

        sslContextFactory.setKeyStorePath(serverConfiguration.getKeyStorePath());
        sslContextFactory.setKeyStorePassword(serverConfiguration.getKeyStorePassword());
        sslContextFactory.setKeyManagerPassword(serverConfiguration.getKeyStoreKeyPassword());

        String protocol = serverConfiguration.getSslProtocol();
        // A null, empty or whitespace-only protocol leaves the factory's default protocol in
        // place.
        if (!Strings.nullToEmpty(protocol).trim().isEmpty()) {
            sslContextFactory.setProtocol(protocol);
        }

        if (serverConfiguration.isMutualSsl()) {
            logger.debug("Setting up Jetty to use mutual SSL");

            // Clients without a certificate that the trust store below accepts fail the handshake.
            sslContextFactory.setNeedClientAuth(true);

            sslContextFactory.setTrustStorePath(serverConfiguration.getTrustStorePath());
            sslContextFactory.setTrustStorePassword(serverConfiguration.getTrustStorePassword());
        }
        return sslContextFactory;
    }

    private static ConnectionFactory getHttpConnectionFactory(XlrConfig xlrConfig) {
        HttpConfiguration httpConfiguration = new HttpConfiguration();
        // The arguments turn on SNI host checking and, for secure requests, a
        // Strict-Transport-Security header with max-age 365 × 86,400 = 31,536,000 seconds that
        // includes subdomains.
        httpConfiguration.addCustomizer(new SecureRequestCustomizer(true, TimeUnit.SECONDS.convert(365, TimeUnit.DAYS), true));
        httpConfiguration.setSendServerVersion(false);
        httpConfiguration.setSendXPoweredBy(false);

        ConnectionFactory connectionFactory = new HttpConnectionFactory(httpConfiguration, HttpCompliance.RFC2616);

        // The wrapper records each connection in the shared registry's timer named connections.
        if(xlrConfig.metrics().enabled()) {
            Timer timer = XlrMetricRegistry.metricRegistry().timer("connections");
            connectionFactory = new InstrumentedConnectionFactory(connectionFactory, timer);
        }
        return connectionFactory;
    }
}
