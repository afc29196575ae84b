/*
 * Registered as "serverUrl". It puts the server's URL from ServerConfiguration into the release's
 * metadata map.
 */
package com.torrotro.xlrelease.api.internal;

import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.xlrelease.domain.Release;

import org.springframework.stereotype.Component;

/**
 * Puts the server's URL in the release's metadata, for scripts that link back to it.
 */
@Component
public class ReleaseServerUrlDecorator implements InternalMetadataDecorator {
    private static final String SERVER_URL = "serverUrl";

    private final ServerConfiguration serverConfiguration;

    public ReleaseServerUrlDecorator(ServerConfiguration serverConfiguration) {
        this.serverConfiguration = serverConfiguration;
    }

    /**
     * Returns the same constant name() reports, for asking for this decorator by name.
     */
    public static String SERVER_URL() {
        return SERVER_URL;
    }

    @Override
    public String name() {
        return SERVER_URL;
    }

    @Override
    public void decorate(Release release) {
        // The URL is read from ServerConfiguration each time the decorator runs, and replaces any
        // earlier value under the key.
        release.get$metadata().put(SERVER_URL, serverConfiguration.getServerUrl());
    }
}
