package com.torrotro.xlrelease.spring.repository;

import com.torrotro.xlrelease.db.sql.DatabaseInfo;

import org.springframework.session.config.SessionRepositoryCustomizer;
import org.springframework.session.jdbc.JdbcIndexedSessionRepository;

/**
 * Saves a session attribute in one statement that inserts it or replaces the stored value, in the SQL of the
 * database in use. The generic statement is a plain insert, which fails when two requests of one session set the
 * same attribute at once.
 */
public class CustomJdbcIndexedSessionRepositoryCustomizer implements SessionRepositoryCustomizer<JdbcIndexedSessionRepository> {

    private static final String H2_UPSERT_ATTRIBUTE = ""
            + "MERGE INTO %TABLE_NAME%_ATTRIBUTES (SESSION_PRIMARY_ID, ATTRIBUTE_NAME, ATTRIBUTE_BYTES) "
            + "KEY (SESSION_PRIMARY_ID, ATTRIBUTE_NAME) "
            + "VALUES (?, ?, ?)";

    private static final String POSTGRESQL_UPSERT_ATTRIBUTE = ""
            + "INSERT INTO %TABLE_NAME%_ATTRIBUTES (SESSION_PRIMARY_ID, ATTRIBUTE_NAME, ATTRIBUTE_BYTES) "
            + "VALUES (?, ?, ?) "
            + "ON CONFLICT (SESSION_PRIMARY_ID, ATTRIBUTE_NAME) "
            + "DO UPDATE SET ATTRIBUTE_BYTES = EXCLUDED.ATTRIBUTE_BYTES";

    private static final String MYSQL_UPSERT_ATTRIBUTE = ""
            + "INSERT INTO %TABLE_NAME%_ATTRIBUTES (SESSION_PRIMARY_ID, ATTRIBUTE_NAME, ATTRIBUTE_BYTES) "
            + "VALUES (?, ?, ?) "
            + "ON DUPLICATE KEY UPDATE ATTRIBUTE_BYTES = VALUES(ATTRIBUTE_BYTES)";

    private final DatabaseInfo dbInfo;

    public CustomJdbcIndexedSessionRepositoryCustomizer(DatabaseInfo dbInfo) {
        this.dbInfo = dbInfo;
    }

    @Override
    public void customize(JdbcIndexedSessionRepository sessionRepository) {
        sessionRepository.setCreateSessionAttributeQuery(upsertAttributeQuery());
    }

    private String upsertAttributeQuery() {
        switch (dbInfo.getDriver()) {
            case H2:
                return H2_UPSERT_ATTRIBUTE;
            case POSTGRESQL:
                return POSTGRESQL_UPSERT_ATTRIBUTE;
            case MYSQL:
            case MARIADB:
                return MYSQL_UPSERT_ATTRIBUTE;
            default:
                throw new IllegalStateException("No session attribute statement for " + dbInfo.getDriver());
        }
    }
}
