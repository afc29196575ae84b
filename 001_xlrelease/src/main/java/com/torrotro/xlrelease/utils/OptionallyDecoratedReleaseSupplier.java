package com.torrotro.xlrelease.utils;

import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.json.CiJson;

/**
 * A release as decorated for running tasks, or on demand a plain copy of it without the decorations.
 */
public class OptionallyDecoratedReleaseSupplier {
    private final Release decorated;

    private OptionallyDecoratedReleaseSupplier(Release decorated) {
        this.decorated = decorated;
    }

    public static OptionallyDecoratedReleaseSupplier ofDecoratedRelease(Release release) {
        return new OptionallyDecoratedReleaseSupplier(release);
    }

    public Release getDecorated() {
        return decorated;
    }

    public Release getNonDecorated() {
        return CiJson.copy(decorated);
    }
}
