package com.torrotro.xlrelease.repository;

import java.time.Duration;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * The HTTP sessions stored in the database, beyond what Spring Session does with them itself.
 */
@Repository
@ConditionalOnProperty(value = "xl.server.session.storage.enabled", havingValue = "true")
public class SpringSessionRepository {

    private static final Logger logger = LoggerFactory.getLogger(SpringSessionRepository.class);

    // A session without a principal is one no user has signed in to, e.g. made for a request that was refused for
    // want of credentials. Recent ones are kept: a sign-in may still be going on in them.
    private static final Duration EMPTY_PRINCIPAL_IDLE_TIME = Duration.ofMinutes(5);

    private static final String DELETE_SESSIONS_WITH_EMPTY_PRINCIPAL =
            "DELETE FROM SPRING_SESSION WHERE (PRINCIPAL_NAME IS NULL OR PRINCIPAL_NAME = ?) AND LAST_ACCESS_TIME < ?";

    private final JdbcTemplate jdbcTemplate;

    public SpringSessionRepository(@Qualifier("xlrRepositoryDataSourceProxy") DataSource dataSource) {
        this.jdbcTemplate = new JdbcTemplate(dataSource);
    }

    public void cleanUpSessionsWithEmptyPrincipal() {
        long idleSince = System.currentTimeMillis() - EMPTY_PRINCIPAL_IDLE_TIME.toMillis();
        int deleted = jdbcTemplate.update(DELETE_SESSIONS_WITH_EMPTY_PRINCIPAL, "", idleSince);
        logger.debug("Removed {} sessions without a principal", deleted);
    }
}
