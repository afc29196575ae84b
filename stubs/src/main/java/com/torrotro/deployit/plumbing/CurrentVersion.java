// Stand-in for the platform's version lookup: the "version" entry of the classpath resource version.properties.
package com.torrotro.deployit.plumbing;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public final class CurrentVersion {

    private CurrentVersion() {
    }

    private static final class Holder {
        static final String VERSION = load();
    }

    public static String get() {
        return Holder.VERSION;
    }

    private static String load() {
        try (InputStream in = CurrentVersion.class.getClassLoader().getResourceAsStream("version.properties")) {
            if (in == null) {
                throw new IllegalStateException("version.properties is not on the classpath");
            }
            Properties properties = new Properties();
            properties.load(in);
            return properties.getProperty("version");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
