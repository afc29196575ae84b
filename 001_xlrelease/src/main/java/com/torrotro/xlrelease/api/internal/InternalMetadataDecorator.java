package com.torrotro.xlrelease.api.internal;

import com.torrotro.xlrelease.domain.Release;

/**
 * Adds to a release what is not stored with it, under the decorator's name.
 */
public interface InternalMetadataDecorator {

    String name();

    void decorate(Release release);
}
