/*
 * Builds the JDBC session repository bean from an injected data source and transaction manager,
 * and schedules the removal of expired sessions. Spring calls the setters and setBeanClassLoader
 * before sessionRepository() runs, which then reads those fields. The data source marked
 * @SpringSessionDataSource is preferred, every repository operation runs in its own new
 * transaction, and attributes are turned to and from bytes by Java serialization with the bean
 * class loader. Customizers run last, in their declared order, so they can override any setting
 * made before them. The inner configuration registers the cleanup task with the cron held by this
 * instance.
 */
package com.torrotro.xlrelease.spring.configuration;

import com.torrotro.xlrelease.spring.repository.CustomJdbcIndexedSessionRepository;

import javax.sql.DataSource;

import org.springframework.beans.factory.BeanClassLoaderAware;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.convert.support.GenericConversionService;
import org.springframework.core.serializer.support.DeserializingConverter;
import org.springframework.core.serializer.support.SerializingConverter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.session.MapSession;
import org.springframework.session.config.SessionRepositoryCustomizer;
import org.springframework.session.config.annotation.web.http.SpringHttpSessionConfiguration;
import org.springframework.session.jdbc.JdbcIndexedSessionRepository;
import org.springframework.session.jdbc.config.annotation.SpringSessionDataSource;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * HTTP sessions kept in a SQL database, built like Spring Session's own JDBC configuration but with the project's
 * session repository. The SessionRepositoryFilter bean comes from SpringHttpSessionConfiguration. Not a component
 * itself: a subclass that is one decides when it applies.
 */
public class CustomJdbcHttpSessionConfiguration extends SpringHttpSessionConfiguration implements BeanClassLoaderAware {

    /**
     * Spring cron with six fields, seconds first: second 0 of every minute, so cleanup runs once a
     * minute.
     */
    private static final String DEFAULT_CLEANUP_CRON = "0 * * * * *";

    /**
     * MapSession's default is 1800 seconds (30 minutes); it becomes the repository's default max
     * inactive interval.
     */
    private Integer maxInactiveIntervalInSeconds = MapSession.DEFAULT_MAX_INACTIVE_INTERVAL_SECONDS;
    /**
     * Read only when the inner configuration registers its task, so setCleanupCron must be called
     * before that to take effect.
     */
    private String cleanupCron = DEFAULT_CLEANUP_CRON;
    private DataSource dataSource;
    private PlatformTransactionManager transactionManager;
    private ObjectProvider<SessionRepositoryCustomizer<JdbcIndexedSessionRepository>> sessionRepositoryCustomizers;
    private ClassLoader classLoader;

    @Bean
    public CustomJdbcIndexedSessionRepository sessionRepository() {
        JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
        TransactionTemplate transactionTemplate = new TransactionTemplate(transactionManager);
        // REQUIRES_NEW suspends any transaction the calling request has open, so session writes
        // commit on their own and do not roll back with it.
        transactionTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        CustomJdbcIndexedSessionRepository sessionRepository = new CustomJdbcIndexedSessionRepository(jdbcTemplate, transactionTemplate);
        sessionRepository.setDefaultMaxInactiveInterval(maxInactiveIntervalInSeconds);
        // Session attributes are stored as bytes; reading them back with the bean class loader
        // lets classes that loader knows be deserialized.
        sessionRepository.setConversionService(createConversionServiceWithBeanClassLoader());
        // Read here rather than when injected: a customizer may be a bean of the subclass itself, which does not
        // exist yet while the subclass is being built.
        sessionRepositoryCustomizers.orderedStream().forEach(customizer -> customizer.customize(sessionRepository));
        return sessionRepository;
    }

    /**
     * Not autowired; it takes effect only if called before the repository bean is created.
     */
    public void setMaxInactiveIntervalInSeconds(Integer maxInactiveIntervalInSeconds) {
        this.maxInactiveIntervalInSeconds = maxInactiveIntervalInSeconds;
    }

    public void setCleanupCron(String cleanupCron) {
        this.cleanupCron = cleanupCron;
    }

    @Autowired
    public void setDataSource(@SpringSessionDataSource ObjectProvider<DataSource> springSessionDataSource, ObjectProvider<DataSource> dataSource) {
        // getIfAvailable gives null when no data source carries the qualifier; getObject then
        // needs exactly one data source bean and throws otherwise.
        DataSource dataSourceToUse = springSessionDataSource.getIfAvailable();
        this.dataSource = dataSourceToUse != null ? dataSourceToUse : dataSource.getObject();
    }

    @Autowired
    public void setTransactionManager(PlatformTransactionManager transactionManager) {
        this.transactionManager = transactionManager;
    }

    @Autowired
    public void setSessionRepositoryCustomizer(ObjectProvider<SessionRepositoryCustomizer<JdbcIndexedSessionRepository>> sessionRepositoryCustomizers) {
        this.sessionRepositoryCustomizers = sessionRepositoryCustomizers;
    }

    @Override
    public void setBeanClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    private GenericConversionService createConversionServiceWithBeanClassLoader() {
        GenericConversionService conversionService = new GenericConversionService();
        // Object to byte[] when saving and byte[] back to Object when loading; the repository
        // needs both directions to read what it wrote.
        conversionService.addConverter(Object.class, byte[].class, new SerializingConverter());
        conversionService.addConverter(byte[].class, Object.class, new DeserializingConverter(classLoader));
        return conversionService;
    }

    /**
     * Removes expired sessions on the cleanup cron.
     */
    @EnableScheduling
    @Configuration(proxyBeanMethods = false)
    class SessionCleanupConfiguration implements SchedulingConfigurer {

        private final CustomJdbcIndexedSessionRepository sessionRepository;

        /**
         * A non-static inner class, so it reads cleanupCron from the enclosing configuration
         * instance.
         */
        SessionCleanupConfiguration(CustomJdbcIndexedSessionRepository sessionRepository) {
            this.sessionRepository = sessionRepository;
        }

        @Override
        public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
            // At each cron match the scheduler calls cleanUpExpiredSessions on the repository
            // bean.
            taskRegistrar.addCronTask(sessionRepository::cleanUpExpiredSessions, cleanupCron);
        }
    }
}
