// Stand-in for the platform's session converter hook: builds the converters that (de)serialise session attributes.
package com.torrotro.deployit.security;

import org.springframework.core.convert.converter.GenericConverter;

public interface SpringSessionConverterFactory {

    GenericConverter buildSerializer(ClassLoader classLoader);

    GenericConverter buildDeserializer(ClassLoader classLoader);
}
