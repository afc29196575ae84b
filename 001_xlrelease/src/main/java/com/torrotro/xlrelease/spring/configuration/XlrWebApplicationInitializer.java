/*
 * Prepares the Spring environment before the context refreshes. It activates profiles from the
 * boot-time XlrConfig, installs a conversion service that decrypts encrypted string properties,
 * and appends two classpath configuration files as property sources. These files are added at the
 * lowest precedence, so sources already registered override them.
 */
package com.torrotro.xlrelease.spring.configuration;

import com.torrotro.deployit.spring.HoconPropertySourceFactory;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xlrelease.config.XlrConfig;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.convert.TypeDescriptor;
import org.springframework.core.convert.converter.ConditionalGenericConverter;
import org.springframework.core.convert.support.DefaultConversionService;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.PropertySource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.support.DefaultPropertySourceFactory;
import org.springframework.core.io.support.EncodedResource;

import static com.torrotro.xlrelease.spring.configuration.XlrProfiles.CLUSTER;
import static com.torrotro.xlrelease.spring.configuration.XlrProfiles.DEFAULT;
import static com.torrotro.xlrelease.spring.configuration.XlrProfiles.DEFAULT_AUTH;
import static com.torrotro.xlrelease.spring.configuration.XlrProfiles.OIDC_AUTH;

public class XlrWebApplicationInitializer implements
    ApplicationContextInitializer<ConfigurableApplicationContext> {
    private final static Logger LOGGER = LoggerFactory.getLogger(XlrWebApplicationInitializer.class);

    @Override
    public void initialize(ConfigurableApplicationContext applicationContext) {
        final ConfigurableEnvironment environment = applicationContext.getEnvironment();
        addProfiles(environment);
        addConverters(environment);
        addPropertySources(environment);
    }

    private void addPropertySources(ConfigurableEnvironment environment) {
        try {
            HoconPropertySourceFactory hoconPropertySourceFactory = new HoconPropertySourceFactory();
            PropertySource propertySource = hoconPropertySourceFactory.createPropertySource(
                XlrConfig.defaultConfigName(), new EncodedResource(new ClassPathResource(XlrConfig.defaultConfigName())));
            // addLast gives the lowest precedence at this point; because this source is added
            // before xl-release-server.conf, its values win over that file's.
            environment.getPropertySources().addLast(propertySource);

            DefaultPropertySourceFactory defaultPropertySourceFactory = new DefaultPropertySourceFactory();
            PropertySource defaultPropertySource = defaultPropertySourceFactory.createPropertySource("xl-release-server.conf",
                new EncodedResource(new ClassPathResource("xl-release-server.conf")));
            environment.getPropertySources().addLast(defaultPropertySource);
        } catch (IOException e) {
            LOGGER.error("Some properties might not be loaded correctly, see following stacktrace", e);
        }
    }

    private void addProfiles(ConfigurableEnvironment environment) {
        final XlrConfig bootConfig = XlrConfig.getInstance();
        // Cluster mode activates two profiles, "cluster" plus the mode's own config option;
        // otherwise only "default" is added.
        if (bootConfig.isClusterEnabled()) {
            LOGGER.info(String.format("Running in cluster mode: %s", bootConfig.clusterMode().configOption()));
            environment.addActiveProfile(CLUSTER);
            environment.addActiveProfile(bootConfig.clusterMode().configOption());
        } else {
            LOGGER.info("Running in standalone mode");
            environment.addActiveProfile(DEFAULT);
        }
        // Exactly one authentication profile is activated: oidcAuth when OIDC is enabled,
        // defaultAuth otherwise.
        if (bootConfig.isOidcEnabled()) {
            LOGGER.info("OIDC authentication is enabled");
            environment.addActiveProfile(OIDC_AUTH);
        }
        else{
            LOGGER.info("Default authentication is enabled");
            environment.addActiveProfile(DEFAULT_AUTH);
        }
   }

    private void addConverters(ConfigurableEnvironment environment) {
        // Replaces the environment's conversion service with Spring's defaults plus the password
        // converter, which then takes part in String-to-String property conversions.
        DefaultConversionService conversionService = new DefaultConversionService();
        conversionService.addConverter(new PasswordConverter());
        environment.setConversionService(conversionService);
    }

    private class PasswordConverter implements ConditionalGenericConverter {
        // Decrypts encrypted string property values; other values pass through unchanged.
        @SuppressWarnings("CollectionDeclaredAsConcreteClass")
        private Set<ConvertiblePair> convertiblePairs = new HashSet<>();

        @Override
        public boolean matches(TypeDescriptor sourceType, TypeDescriptor targetType) {
            TypeDescriptor stringDescriptor = TypeDescriptor.valueOf(String.class);
            return sourceType == stringDescriptor && targetType == stringDescriptor;
        }

        @Override
        public Set<ConvertiblePair> getConvertibleTypes() {
            // The pair is added on every call; the HashSet keeps it to one element.
            convertiblePairs.add(new ConvertiblePair(String.class, String.class));
            return convertiblePairs;
        }

        @Override
        public Object convert(Object source, TypeDescriptor sourceType, TypeDescriptor targetType) {
            // A null value stays null.
            if (source == null) {
                return null;
            }
            // Only values the encrypter reports as encoded and decryptable are decrypted; plain
            // strings are returned as they are.
            if (PasswordEncrypter.getInstance().isEncodedAndDecryptable(source.toString())) {
                return PasswordEncrypter.getInstance().decrypt(source.toString());
            } else {
                return source;
            }
        }
    }
}
