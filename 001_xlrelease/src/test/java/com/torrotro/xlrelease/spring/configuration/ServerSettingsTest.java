/*
 * Checks server settings on two running servers. The shared test server is checked for its active
 * profiles, its Jetty session timeout and the decryption of encrypted property values. A second
 * server, started with session storage enabled, keeps sessions in the SPRING_SESSION table, drops
 * idle anonymous ones and cuts signed-in ones off through SessionService.disconnect. get() sends
 * one request to the templates API, asserts its status and returns the session id from Set-Cookie.
 */
package com.torrotro.xlrelease.spring.configuration;

import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xlrelease.TestServer;
import com.torrotro.xlrelease.XlrServer;
import com.torrotro.xlrelease.api.ApiService;
import com.torrotro.xlrelease.api.XLReleaseServiceHolder;
import com.torrotro.xlrelease.repository.SpringSessionRepository;
import com.torrotro.xlrelease.security.SessionService;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.eclipse.jetty.server.session.SessionHandler;
import org.junit.jupiter.api.Test;
import org.springframework.boot.web.embedded.jetty.JettyWebServer;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ServerSettingsTest {

    @Test
    void standaloneProfilesSessionTimeoutAndDecryptedSettings() {
        ConfigurableEnvironment environment = TestServer.context().getEnvironment();
        assertEquals(List.of("default", "defaultAuth"), List.of(environment.getActiveProfiles()));
        // 20 minutes as Jetty's inactive interval in seconds: 20 × 60 = 1200.
        assertEquals(20 * 60, ((JettyWebServer) ((WebServerApplicationContext) TestServer.context()).getWebServer()).getServer()
                .getChildHandlerByClass(SessionHandler.class).getMaxInactiveInterval());
        // The value produced by PasswordEncrypter reads back as plain text, while a value merely
        // shaped like an encrypted one comes back unchanged.
        environment.getPropertySources().addLast(new MapPropertySource("encrypted", Map.of(
                "test.secret", PasswordEncrypter.getInstance().encrypt("s3cret"), "test.other", "{aes:v0}x")));
        assertEquals("s3cret", environment.getProperty("test.secret"));
        assertEquals("{aes:v0}x", environment.getProperty("test.other"));
    }

    @Test
    void storedSessionsAreKeptCleanedAndDisconnected() throws Exception {
        // A separate server with its own context and port, closed in the finally block whatever
        // happens.
        ConfigurableApplicationContext context = XlrServer.start("--xl.server.session.storage.enabled=true", "--client.session.timeout.minutes=0");
        try {
            int port = ((WebServerApplicationContext) context).getWebServer().getPort();
            JdbcTemplate db = new JdbcTemplate(context.getBean("xlrRepositoryDataSourceProxy", DataSource.class));
            // Basic credentials, which the stored row below shows as admin, get a 200 and a new
            // session.
            String admin = get(port, 200, "Authorization", "Basic YWRtaW46YWRtaW4=");
            // Without credentials the request is refused, yet the response still sets a session
            // id, which cleanup must later remove.
            String anonymous = get(port, 401, "Accept", "*/*");
            // The timeout is set to 0 minutes, yet the stored interval is 2,592,000 seconds (30
            // days).
            assertEquals(Map.of("PRINCIPAL_NAME", "admin", "MAX_INACTIVE_INTERVAL", 60 * 60 * 24 * 30),
                    db.queryForMap("SELECT PRINCIPAL_NAME, MAX_INACTIVE_INTERVAL FROM SPRING_SESSION WHERE SESSION_ID = ?", admin));

            // Idle for 6 minutes: the anonymous session goes, the signed-in one stays.
            db.update("UPDATE SPRING_SESSION SET LAST_ACCESS_TIME = ? WHERE SESSION_ID IN (?, ?)",
                    System.currentTimeMillis() - 360_000, admin, anonymous);
            context.getBean(SpringSessionRepository.class).cleanUpSessionsWithEmptyPrincipal();
            assertEquals(0, db.queryForObject("SELECT COUNT(*) FROM SPRING_SESSION WHERE SESSION_ID = ?", Integer.class, anonymous));
            // The cookie carries the session id Base64-encoded, the reverse of what get() decodes;
            // the 200 shows the admin row survived cleanup.
            String cookie = "JSESSIONID=" + Base64.getEncoder().encodeToString(admin.getBytes());
            get(port, 200, "Cookie", cookie);

            // After disconnect, the same cookie no longer authenticates.
            context.getBean(SessionService.class).disconnect("admin");
            get(port, 401, "Cookie", cookie);
        } finally {
            context.close();
            // Scripts of the shared server reach its own API services again.
            new XLReleaseServiceHolder(List.copyOf(TestServer.context().getBeansOfType(ApiService.class).values()));
        }
    }

    // Returns the id of the session the response sets, if any.
    private static String get(int port, int status, String... headers) throws Exception {
        // HttpRequest's builder sends GET by default; headers are given as name, value pairs.
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://localhost:" + port + "/api/v1/templates")).headers(headers).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(status, response.statusCode());
        // Keeps the text between "JSESSIONID=" and the first semicolon and Base64-decodes it; with
        // no Set-Cookie header the result is null.
        return response.headers().firstValue("Set-Cookie")
                .map(c -> new String(Base64.getDecoder().decode(c.replaceAll("JSESSIONID=([^;]*).*", "$1")))).orElse(null);
    }
}
