/*
 * Test helpers that share one running server across all tests in the same JVM. context() starts it
 * lazily, and the other methods reach its beans, its port and its REST API. Requests go through
 * one shared HttpClient with a JSON content type and optional Basic authentication, and json()
 * parses replies with the application's own mapper. await() polls a condition until it holds or a
 * time limit passes, for work the server finishes asynchronously.
 */
package com.torrotro.xlrelease;

import com.torrotro.xlrelease.json.CiJson;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import com.fasterxml.jackson.databind.JsonNode;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The server, started once for all tests the way XlrServer.main starts it, on a free port.
 */
public final class TestServer {
    /**
     * Set once inside context() and never closed by these helpers.
     */
    private static ConfigurableApplicationContext context;
    private static final HttpClient client = HttpClient.newHttpClient();

    private TestServer() {
    }

    /**
     * Synchronized so that tests calling it at the same moment start only one server.
     */
    public static synchronized ConfigurableApplicationContext context() {
        if (context == null) {
            context = XlrServer.start();
        }
        return context;
    }

    public static <T> T bean(Class<T> type) {
        return context().getBean(type);
    }

    public static int port() {
        // Reads the port the embedded web server is bound to, starting the server first if needed.
        return ((WebServerApplicationContext) context()).getWebServer().getPort();
    }

    /**
     * Calls the REST API as the given user (password after a colon), with a JSON body when one is given.
     */
    public static HttpResponse<String> call(String method, String path, String body, String userAndPassword) {
        // A null body sends no body at all, but the JSON content type header is set even then.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port() + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .header("Content-Type", "application/json");
        if (userAndPassword != null) {
            // The credentials are sent as user:password, UTF-8 encoded and then Base64 encoded;
            // admin() passes admin:admin here.
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(userAndPassword.getBytes(StandardCharsets.UTF_8)));
        }
        try {
            return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
        } catch (Exception e) {
            // Checked IO and interrupt errors become unchecked, so tests need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    public static HttpResponse<String> admin(String method, String path, String body) {
        return call(method, path, body, "admin:admin");
    }

    public static JsonNode json(HttpResponse<String> response) {
        try {
            return CiJson.mapper().readTree(response.body());
        } catch (Exception e) {
            // Puts the status and the raw body in the message, which shows what the server sent
            // when the reply is not JSON.
            throw new IllegalStateException(response.statusCode() + " " + response.body(), e);
        }
    }

    public static void await(BooleanSupplier condition) {
        // The deadline is 20 seconds from now; with 50 ms sleeps this gives about 400 checks
        // before the AssertionError.
        long deadline = System.currentTimeMillis() + Duration.ofSeconds(20).toMillis();
        // The condition is checked before the deadline, so one that already holds returns at once
        // without sleeping.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Condition not met in time");
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
