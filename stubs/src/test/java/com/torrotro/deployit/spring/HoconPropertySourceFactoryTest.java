// Tests of the platform stand-in's HOCON property source: flattened keys and classpath merging.
package com.torrotro.deployit.spring;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.core.env.PropertySource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.support.EncodedResource;

import static org.junit.jupiter.api.Assertions.assertEquals;

class HoconPropertySourceFactoryTest {

    @Test
    void flattensKeysAndLetsTheFirstClassPathEntryWin(@TempDir Path dir) throws IOException {
        Path conf = Files.createDirectories(dir.resolve("conf"));
        Path jar = Files.createDirectories(dir.resolve("jar"));
        Files.writeString(conf.resolve("test.conf"), "xl.server.port = 8080");
        Files.writeString(jar.resolve("test.conf"), "xl { server { port = 5516, session.storage.enabled = true } }");
        HoconPropertySourceFactory factory = new HoconPropertySourceFactory();

        try (URLClassLoader loader = new URLClassLoader(new URL[]{conf.toUri().toURL(), jar.toUri().toURL()}, null)) {
            PropertySource<?> merged = factory.createPropertySource("test", new EncodedResource(new ClassPathResource("test.conf", loader)));
            assertEquals(8080, merged.getProperty("xl.server.port"));
            assertEquals(true, merged.getProperty("xl.server.session.storage.enabled"));
        }

        PropertySource<?> single = factory.createPropertySource("file", new EncodedResource(new FileSystemResource(jar.resolve("test.conf"))));
        assertEquals(5516, single.getProperty("xl.server.port"));
    }
}
