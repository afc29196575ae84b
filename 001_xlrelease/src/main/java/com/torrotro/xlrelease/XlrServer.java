package com.torrotro.xlrelease;

import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xlrelease.config.XlrConfig;
import com.torrotro.xlrelease.spring.configuration.XlrWebApplicationInitializer;

import org.springframework.boot.Banner;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.ImportResource;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;

/**
 * Starts the server. No auto-configuration: every bean comes from the project's own classes (the Jetty factory from
 * CustomJettyConfiguration, REST from RestConfiguration, security from xl-release-security.xml).
 */
@Configuration(proxyBeanMethods = false)
@ComponentScan("com.torrotro")
@ImportResource("classpath:xl-release-security.xml")
public class XlrServer {

    public static void main(String[] args) {
        start(args);
    }

    public static ConfigurableApplicationContext start(String... args) {
        return new SpringApplicationBuilder(XlrServer.class)
                .web(WebApplicationType.SERVLET)
                .bannerMode(Banner.Mode.OFF)
                .initializers(new XlrWebApplicationInitializer())
                .run(args);
    }

    // Static, so that placeholders in bean definitions (e.g. ${admin.password} in the security XML) are resolved
    // before any other bean is made.
    @Bean
    public static PropertySourcesPlaceholderConfigurer propertySourcesPlaceholderConfigurer() {
        return new PropertySourcesPlaceholderConfigurer();
    }

    // The injected configuration and the static one are the same object.
    @Bean
    public XlrConfig xlrConfig() {
        return XlrConfig.getInstance();
    }

    @Bean
    public PasswordEncrypter passwordEncrypter() {
        return PasswordEncrypter.getInstance();
    }
}
