/*
 * When the property xl.server.session.storage.enabled is "true", sets up JDBC-backed HTTP sessions
 * on top of CustomJdbcHttpSessionConfiguration. The constructor derives the session timeout and
 * the cleanup cron, and the overridden setters bind the data source and transaction manager to
 * qualified beans. The session repository gets a conversion service built with the bean class
 * loader, which setBeanClassLoader must have stored before sessionRepository() runs. A
 * SessionRegistry, a repository customizer and a filter registration are exposed as beans, and an
 * inner configuration schedules removal of sessions with an empty principal on the same cron.
 */
package com.torrotro.xlrelease.spring.configuration;

import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.deployit.security.SpringSessionConverterFactory;
import com.torrotro.xlrelease.config.XlrConfig;
import com.torrotro.xlrelease.db.sql.DatabaseInfo;
import com.torrotro.xlrelease.repository.SpringSessionRepository;
import com.torrotro.xlrelease.spring.repository.CustomJdbcIndexedSessionRepository;
import com.torrotro.xlrelease.spring.repository.CustomJdbcIndexedSessionRepositoryCustomizer;

import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.sql.DataSource;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.convert.ConversionService;
import org.springframework.core.convert.support.DefaultConversionService;
import org.springframework.core.convert.support.GenericConversionService;
import org.springframework.core.serializer.support.DeserializingConverter;
import org.springframework.core.serializer.support.SerializingConverter;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.session.jdbc.config.annotation.SpringSessionDataSource;
import org.springframework.session.security.SpringSessionBackedSessionRegistry;
import org.springframework.session.web.http.SessionRepositoryFilter;
import org.springframework.transaction.PlatformTransactionManager;

@Configuration
@ConditionalOnProperty(value = "xl.server.session.storage.enabled", havingValue = "true")
public class SpringSessionConfiguration extends CustomJdbcHttpSessionConfiguration {

    private final DatabaseInfo dbInfo;
    private final SpringSessionConverterFactory converterFactory;
    private final String cleanupCron;

    private ClassLoader classLoader;

    public SpringSessionConfiguration(@Autowired XlrConfig xlrConfig,
                                      @Autowired @Qualifier("xlrDbInfo") DatabaseInfo dbInfo,
                                      @Autowired ServerConfiguration serverConfiguration,
                                      @Autowired(required = false) SpringSessionConverterFactory converterFactory) {
        this.dbInfo = dbInfo;
        this.converterFactory = converterFactory;

        // A client timeout of 20 minutes gives 1200 seconds; a timeout of 0 is replaced by 30
        // days, 60*60*24*30 = 2592000 seconds.
        int sessionTimeoutSeconds = serverConfiguration.getClientSessionTimeoutMinutes() * 60;
        int maxInactiveInterval = sessionTimeoutSeconds == 0 ? (60 * 60 * 24 * 30) : sessionTimeoutSeconds;
        super.setMaxInactiveIntervalInSeconds(maxInactiveInterval);

        // Kept in a field as well because the inner scheduling configuration reuses it.
        cleanupCron = xlrConfig.server_session_storage_cleanupCron();
        super.setCleanupCron(cleanupCron);
    }

    @Autowired
    @Override
    public void setDataSource(@SpringSessionDataSource ObjectProvider<DataSource> springSessionDataSource, @Qualifier("xlrRepositoryDataSourceProxy") ObjectProvider<DataSource> dataSource) {
        super.setDataSource(springSessionDataSource, dataSource);
    }

    @Autowired
    @Override
    public void setTransactionManager(@Qualifier("xlrRepositoryTransactionManager") PlatformTransactionManager transactionManager) {
        super.setTransactionManager(transactionManager);
    }

    @Override
    public void setBeanClassLoader(ClassLoader classLoader) {
        super.setBeanClassLoader(classLoader);
        // Stored for createConversionServiceWithBeanClassLoader, which deserializes session
        // attributes with it.
        this.classLoader = classLoader;
    }

    @Override
    @Bean
    public CustomJdbcIndexedSessionRepository sessionRepository() {

        CustomJdbcIndexedSessionRepository repo = super.sessionRepository();
        // session attributes are (de)serialized with the bean class loader
        ConversionService conversionService = createConversionServiceWithBeanClassLoader();
        repo.setConversionService(conversionService);
        return repo;
    }

    @Bean
    public SessionRegistry sessionRegistry() {
        // Calling sessionRepository() here goes through the configuration proxy, so it returns the
        // same repository bean rather than building a second one.
        return new SpringSessionBackedSessionRegistry(sessionRepository());
    }

    @Bean
    public CustomJdbcIndexedSessionRepositoryCustomizer customJdbcIndexedSessionRepositoryCustomizer() {
        return new CustomJdbcIndexedSessionRepositoryCustomizer(dbInfo);
    }

    @Bean
    public FilterRegistrationBean<SessionRepositoryFilter<?>> sessionRepositoryFilterRegistration(
        SessionRepositoryFilter<?> filter) {
        FilterRegistrationBean<SessionRepositoryFilter<?>> registration = new FilterRegistrationBean<>(filter,
            new ServletRegistrationBean[0]);
        // No servlet registrations or URL patterns are given, so the filter applies to all
        // requests; it runs for plain, async and error dispatches at the session filter's default
        // order.
        registration.setDispatcherTypes(EnumSet.of(DispatcherType.ASYNC, DispatcherType.ERROR, DispatcherType.REQUEST));
        registration.setOrder(SessionRepositoryFilter.DEFAULT_ORDER);
        return registration;
    }

    private GenericConversionService createConversionServiceWithBeanClassLoader() {
        DefaultConversionService conversionService = new DefaultConversionService();
        // The converter factory is optional. Without it, Java serialization converters are used,
        // and deserialization resolves classes through the stored bean class loader.
        if (converterFactory != null) {
            conversionService.addConverter(converterFactory.buildSerializer(this.classLoader));
            conversionService.addConverter(converterFactory.buildDeserializer(this.classLoader));
        } else {
            conversionService.addConverter(Object.class, byte[].class, new SerializingConverter());
            conversionService.addConverter(byte[].class, Object.class, new DeserializingConverter(this.classLoader));
        }
        return conversionService;
    }

    /**
     * A non-static inner configuration, so it can read the outer cleanupCron; its cron task runs
     * cleanUpSessionsWithEmptyPrincipal on the repository.
     */
    @EnableScheduling
    @Configuration(proxyBeanMethods = false)
    class EmptyPrincipalCleanupConfiguration implements SchedulingConfigurer {

        private final SpringSessionRepository springSessionRepository;

        EmptyPrincipalCleanupConfiguration(SpringSessionRepository springSessionRepository) {
            this.springSessionRepository = springSessionRepository;
        }

        @Override
        public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
            taskRegistrar.addCronTask(springSessionRepository::cleanUpSessionsWithEmptyPrincipal, cleanupCron);
        }

    }
}
