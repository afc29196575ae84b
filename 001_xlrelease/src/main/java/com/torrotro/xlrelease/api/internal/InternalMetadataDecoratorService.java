/*
 * Builds a name-to-decorator map from every InternalMetadataDecorator bean when it is constructed.
 * decorate then applies the decorators in the order the names are given, and each one changes the
 * release in place.
 */
package com.torrotro.xlrelease.api.internal;

import com.torrotro.xlrelease.domain.Release;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Applies the decorators asked for by name; a name that no decorator has adds nothing.
 */
@Service
public class InternalMetadataDecoratorService {
    private static final Logger logger = LoggerFactory.getLogger(InternalMetadataDecoratorService.class);

    private final Map<String, InternalMetadataDecorator> decorators;

    public InternalMetadataDecoratorService(List<InternalMetadataDecorator> decorators) {
        // Collectors.toMap throws IllegalStateException when two decorators report the same name,
        // so construction fails on a duplicate name.
        this.decorators = decorators.stream().collect(Collectors.toMap(InternalMetadataDecorator::name, Function.identity()));
    }

    public void decorate(Release release, List<String> names) {
        // A name listed twice runs its decorator twice. An empty list leaves the release
        // untouched.
        for (String name : names) {
            InternalMetadataDecorator decorator = decorators.get(name);
            if (decorator != null) {
                decorator.decorate(release);
            } else {
                logger.trace("No decorator provides {}", name);
            }
        }
    }
}
