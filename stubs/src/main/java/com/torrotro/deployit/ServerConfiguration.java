// Stand-in for the platform's server settings: the xl-release-server.conf values, read through the Spring environment.
package com.torrotro.deployit;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

// Values are looked up on each call through the environment, whose conversion service decrypts encrypted ones.
@Component
public class ServerConfiguration {

    private final Environment environment;

    public ServerConfiguration(Environment environment) {
        this.environment = environment;
    }

    public boolean isSsl() {
        return environment.getProperty("ssl", Boolean.class, false);
    }

    public String getHttpBindAddress() {
        return environment.getProperty("http.bind.address", "0.0.0.0");
    }

    public int getHttpPort() {
        return environment.getProperty("http.port", Integer.class, 5516);
    }

    public String getKeyStorePath() {
        return environment.getProperty("keystore.path");
    }

    public String getKeyStorePassword() {
        return environment.getProperty("keystore.password");
    }

    public String getKeyStoreKeyPassword() {
        return environment.getProperty("keystore.keypassword");
    }

    public String getSslProtocol() {
        return environment.getProperty("ssl.protocol");
    }

    public boolean isMutualSsl() {
        return environment.getProperty("ssl.mutual", Boolean.class, false);
    }

    public String getTrustStorePath() {
        return environment.getProperty("truststore.path");
    }

    public String getTrustStorePassword() {
        return environment.getProperty("truststore.password");
    }

    public int getClientSessionTimeoutMinutes() {
        return environment.getProperty("client.session.timeout.minutes", Integer.class, 20);
    }

    public String getServerUrl() {
        return environment.getProperty("server.url", "http://localhost:" + getHttpPort() + "/");
    }
}
