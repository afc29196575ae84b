package com.torrotro.xlrelease.config;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.time.Duration;

/**
 * The settings of xl-release.conf. System properties come first, then every xl-release.conf on the classpath in
 * classpath order, so a conf/ folder placed before the jar overrides the defaults shipped in it, key by key. All values
 * are read once, so a missing or malformed setting stops the server at start.
 */
public final class XlrConfig {

    private static final String CONFIG_NAME = "xl-release.conf";
    private static final String STANDALONE = "standalone";

    private final TimeoutSettings timeoutSettings;
    private final Duration scriptOutputPollingInterval;
    private final Duration customScriptTaskScheduleInterval;
    private final int schedulerMaxThreadsCount;
    private final boolean scriptSandboxEnabled;
    private final boolean scriptSandboxDecryptPasswords;
    private final Repository repository;
    private final Metrics metrics;
    private final ClusterMode clusterMode;
    private final boolean oidcEnabled;
    private final String sessionStorageCleanupCron;
    private final Database database;

    private XlrConfig(Config config) {
        Config xl = config.getConfig("xl");
        timeoutSettings = new TimeoutSettings(xl.getDuration("timeouts.releaseActionResponse"),
                xl.getDuration("timeouts.failureHandlerTimeout"));
        scriptOutputPollingInterval = xl.getDuration("durations.scriptOutputPollingInterval");
        customScriptTaskScheduleInterval = xl.getDuration("durations.customScriptTaskScheduleInterval");
        schedulerMaxThreadsCount = xl.getInt("executors.scheduler.maxThreadsCount");
        scriptSandboxEnabled = xl.getBoolean("script.sandbox.enabled");
        scriptSandboxDecryptPasswords = xl.getBoolean("script.sandbox.decryptPasswords");
        repository = new Repository(xl.getString("repository.workDir"));
        metrics = new Metrics(xl.getBoolean("metrics.enabled"));
        clusterMode = new ClusterMode(xl.getString("cluster.mode"));
        oidcEnabled = xl.getBoolean("security.auth.providers.oidc.enabled");
        sessionStorageCleanupCron = xl.getString("server.session.storage.cleanupCron");
        database = new Database(xl.getString("database.db-url"), xl.getString("database.db-username"),
                xl.getString("database.db-password"));
    }

    private static final class Holder {
        static final XlrConfig INSTANCE = new XlrConfig(load());
    }

    public static XlrConfig getInstance() {
        return Holder.INSTANCE;
    }

    public static String defaultConfigName() {
        return CONFIG_NAME;
    }

    private static Config load() {
        return ConfigFactory.systemProperties()
                .withFallback(ConfigFactory.parseResources(XlrConfig.class.getClassLoader(), CONFIG_NAME))
                .resolve();
    }

    public TimeoutSettings timeoutSettings() {
        return timeoutSettings;
    }

    public Duration durations_scriptOutputPollingInterval() {
        return scriptOutputPollingInterval;
    }

    public Duration durations_customScriptTaskScheduleInterval() {
        return customScriptTaskScheduleInterval;
    }

    public int executors_scheduler_maxThreadsCount() {
        return schedulerMaxThreadsCount;
    }

    public boolean isScriptSandboxEnabled() {
        return scriptSandboxEnabled;
    }

    public boolean isScriptSandboxDecryptPasswords() {
        return scriptSandboxDecryptPasswords;
    }

    public Repository repository() {
        return repository;
    }

    public Metrics metrics() {
        return metrics;
    }

    public ClusterMode clusterMode() {
        return clusterMode;
    }

    public boolean isClusterEnabled() {
        return !STANDALONE.equals(clusterMode.configOption());
    }

    public boolean isOidcEnabled() {
        return oidcEnabled;
    }

    public String server_session_storage_cleanupCron() {
        return sessionStorageCleanupCron;
    }

    public Database database() {
        return database;
    }

    public record TimeoutSettings(Duration releaseActionResponse, Duration failureHandlerTimeout) {
    }

    public record Repository(String workDir) {
    }

    public record Metrics(boolean enabled) {
    }

    /**
     * The configured mode name; any mode but "standalone" is a cluster mode and is also the name of the Spring profile
     * it turns on.
     */
    public record ClusterMode(String configOption) {
    }

    /**
     * The SQL database that holds the HTTP sessions; the password may be given encrypted.
     */
    public record Database(String dbUrl, String dbUsername, String dbPassword) {
    }
}
