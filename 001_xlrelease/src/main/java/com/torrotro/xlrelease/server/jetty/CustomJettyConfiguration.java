/*
 * Spring configuration that declares the embedded Jetty beans: the server wrapper, the servlet web
 * server factory, a server listener and a shutdown listener. Settings come from the injected
 * ServerConfiguration and XlrConfig beans. The factory also picks up every JettyServerCustomizer
 * bean the context provides.
 */
package com.torrotro.xlrelease.server.jetty;

import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.xlrelease.config.XlrConfig;

import java.util.stream.Collectors;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.web.embedded.jetty.JettyServerCustomizer;
import org.springframework.boot.web.embedded.jetty.JettyServletWebServerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CustomJettyConfiguration {
    @Bean
    public JettyServer jettyServer(ServerConfiguration serverConfiguration, XlrConfig xlrConfig) {
        return new JettyServer(serverConfiguration, xlrConfig);
    }

    @Bean
    public JettyServletWebServerFactory jettyServletWebServerFactory(
            ObjectProvider<JettyServerCustomizer> jettyServerCustomizers, ServerConfiguration serverConfiguration, XlrConfig xlrConfig) {
        JettyServletWebServerFactory factory = new ReleaseJettyServletWebServerFactory(serverConfiguration, xlrConfig);
        // orderedStream yields the customizers sorted by their Ordered or @Order precedence.
        // addAll appends them after any customizers the factory already holds, so the list order
        // decides which one runs last.
        factory.getServerCustomizers().addAll(jettyServerCustomizers.orderedStream().collect(Collectors.toList()));
        return factory;
    }

    @Bean
    public JettyServerListener jettyServerListener(ServerConfiguration serverConfiguration) {
        return new JettyServerListener(serverConfiguration);
    }

    @Bean
    public ShutdownEventListener shutdownEventListener(ApplicationContext applicationContext) {
        return new ShutdownEventListener(applicationContext);
    }
}
