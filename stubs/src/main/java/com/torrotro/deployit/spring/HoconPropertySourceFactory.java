// Stand-in for the platform's HOCON property source: exposes a HOCON file to Spring as flattened dotted keys.
package com.torrotro.deployit.spring;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigValue;

import java.io.IOException;
import java.io.Reader;
import java.net.URL;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.PropertySource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.support.EncodedResource;
import org.springframework.core.io.support.PropertySourceFactory;

public class HoconPropertySourceFactory implements PropertySourceFactory {

    @Override
    public PropertySource<?> createPropertySource(String name, EncodedResource resource) throws IOException {
        Config config = resource.getResource() instanceof ClassPathResource
                ? mergeClassPath((ClassPathResource) resource.getResource())
                : parse(resource);
        Map<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, ConfigValue> entry : config.resolve().entrySet()) {
            values.put(entry.getKey(), entry.getValue().unwrapped());
        }
        return new MapPropertySource(name != null ? name : resource.getResource().getDescription(), values);
    }

    // A conf/ folder placed first on the classpath overrides the defaults shipped in the jar, key by key.
    private static Config mergeClassPath(ClassPathResource resource) throws IOException {
        Config merged = ConfigFactory.empty();
        Enumeration<URL> urls = resource.getClassLoader().getResources(resource.getPath());
        while (urls.hasMoreElements()) {
            merged = merged.withFallback(ConfigFactory.parseURL(urls.nextElement()));
        }
        return merged;
    }

    private static Config parse(EncodedResource resource) throws IOException {
        try (Reader reader = resource.getReader()) {
            return ConfigFactory.parseReader(reader);
        }
    }
}
