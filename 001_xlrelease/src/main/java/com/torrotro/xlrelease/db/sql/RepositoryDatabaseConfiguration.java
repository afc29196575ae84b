/*
 * Sets up the SQL database that holds HTTP sessions, and only when
 * xl.server.session.storage.enabled is "true". The JDBC URL fixes the database kind, and that kind
 * picks the driver class and the session schema script. One Hikari pool is built and shared. The
 * transaction manager works on the pool directly, while the bean others inject is a
 * transaction-aware proxy over it. Building that proxy first creates the session tables if they
 * are missing. Calls between the @Bean methods go through Spring's configuration proxying, so they
 * return the same singleton pool and info each time.
 */
package com.torrotro.xlrelease.db.sql;

import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xlrelease.config.XlrConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

import javax.sql.DataSource;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.TransactionAwareDataSourceProxy;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * The SQL database of xl-release.conf (xl.database), which holds the HTTP sessions when they are stored. The session
 * tables are created from Spring Session's own schema script of that database when they are missing.
 */
@Configuration
@ConditionalOnProperty(value = "xl.server.session.storage.enabled", havingValue = "true")
public class RepositoryDatabaseConfiguration {

    /**
     * Name looked up before running the schema script; tableExists also tries it in lower case.
     */
    private static final String SESSION_TABLE = "SPRING_SESSION";

    private final XlrConfig.Database database;
    private final PasswordEncrypter passwordEncrypter;

    public RepositoryDatabaseConfiguration(XlrConfig xlrConfig, PasswordEncrypter passwordEncrypter) {
        // Only the database section of the configuration is kept.
        this.database = xlrConfig.database();
        this.passwordEncrypter = passwordEncrypter;
    }

    @Bean
    public DatabaseInfo xlrDbInfo() {
        // Fails startup with IllegalArgumentException for any URL that is not H2, PostgreSQL,
        // MySQL or MariaDB.
        return DatabaseInfo.fromUrl(database.dbUrl());
    }

    /**
     * The connection pool. It is no autowiring candidate, so that the proxy below is the one data source others get.
     */
    @Bean(autowireCandidate = false)
    public HikariDataSource xlrRepositoryDataSource() {
        HikariDataSource dataSource = new HikariDataSource();
        dataSource.setPoolName("xlr-repository");
        dataSource.setJdbcUrl(database.dbUrl());
        // The driver class comes from the driver detected in the URL, not from configuration.
        dataSource.setDriverClassName(xlrDbInfo().getDriver().getDriverClassName());
        dataSource.setUsername(database.dbUsername());
        dataSource.setPassword(passwordEncrypter.ensureDecrypted(database.dbPassword()));
        return dataSource;
    }

    @Bean
    public DataSource xlrRepositoryDataSourceProxy() {
        HikariDataSource dataSource = xlrRepositoryDataSource();
        // The tables are checked and created before the proxy exists, so the first session read or
        // write finds them; the check borrows one connection from the pool at startup.
        createSessionTablesIfAbsent(dataSource, xlrDbInfo());
        return new TransactionAwareDataSourceProxy(dataSource);
    }

    @Bean
    public PlatformTransactionManager xlrRepositoryTransactionManager() {
        // Built on the pool itself, not on the proxy, so the proxy's connections join the
        // transactions this manager binds to the pool.
        return new DataSourceTransactionManager(xlrRepositoryDataSource());
    }

    private static void createSessionTablesIfAbsent(DataSource dataSource, DatabaseInfo dbInfo) {
        // When the table is already there nothing runs, so an existing schema is left as it is.
        if (!tableExists(dataSource, SESSION_TABLE)) {
            // Example: a PostgreSQL URL gives
            // org/springframework/session/jdbc/schema-postgresql.sql, and a MariaDB URL gives the
            // mysql script.
            String script = "org/springframework/session/jdbc/schema-" + dbInfo.getSchemaPlatform() + ".sql";
            // The populator runs with its defaults, so a failing statement throws a
            // ScriptException and stops bean creation.
            new ResourceDatabasePopulator(new ClassPathResource(script)).execute(dataSource);
        }
    }

    // Unquoted names are stored upper case by H2 and lower case by PostgreSQL, so both spellings are looked for.
    private static boolean tableExists(DataSource dataSource, String table) {
        // The connection goes back to the pool when the check ends, whichever way it ends.
        try (Connection connection = dataSource.getConnection()) {
            DatabaseMetaData metaData = connection.getMetaData();
            for (String name : List.of(table, table.toLowerCase(Locale.ROOT))) {
                // The search is limited to the connection's current catalog and schema, so a table
                // of that name in another schema is not seen.
                try (ResultSet tables = metaData.getTables(connection.getCatalog(), connection.getSchema(), name, new String[]{"TABLE"})) {
                    if (tables.next()) {
                        return true;
                    }
                }
            }
            return false;
        } catch (SQLException e) {
            // A metadata failure stops bean creation instead of guessing whether the tables exist.
            throw new IllegalStateException("Cannot read the tables of the database " + dataSource, e);
        }
    }
}
