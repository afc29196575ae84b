package com.torrotro.xlrelease.repository.query;

/**
 * How much is added to a release when it is read: a minimal read leaves out the comments and attachments, which are
 * stored apart from the release.
 */
public class ResolveOptions {
    private static final ResolveOptions MINIMAL = new ResolveOptions(false);
    private static final ResolveOptions WITH_DECORATIONS = new ResolveOptions(true);

    private final boolean decorate;

    private ResolveOptions(boolean decorate) {
        this.decorate = decorate;
    }

    public static ResolveOptions MINIMAL() {
        return MINIMAL;
    }

    public static ResolveOptions WITH_DECORATIONS() {
        return WITH_DECORATIONS;
    }

    public boolean isDecorate() {
        return decorate;
    }
}
