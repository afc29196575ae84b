package com.torrotro.xlrelease.db.sql;

import org.springframework.boot.jdbc.DatabaseDriver;

/**
 * The kind of SQL database the server talks to, taken from its JDBC URL.
 */
public class DatabaseInfo {

    private final DatabaseDriver driver;

    private DatabaseInfo(DatabaseDriver driver) {
        this.driver = driver;
    }

    public static DatabaseInfo fromUrl(String url) {
        DatabaseDriver driver = DatabaseDriver.fromJdbcUrl(url);
        switch (driver) {
            case H2:
            case POSTGRESQL:
            case MYSQL:
            case MARIADB:
                return new DatabaseInfo(driver);
            default:
                throw new IllegalArgumentException("Unsupported database URL '" + url + "': use H2, PostgreSQL or MariaDB");
        }
    }

    public DatabaseDriver getDriver() {
        return driver;
    }

    /**
     * The name Spring Session gives this database in its schema scripts; MariaDB shares MySQL's.
     */
    public String getSchemaPlatform() {
        return driver == DatabaseDriver.MARIADB ? "mysql" : driver.getId();
    }
}
