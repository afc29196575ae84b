package com.torrotro.xlrelease.views;

import com.torrotro.xlrelease.domain.ReleaseExtension;

/**
 * What the views of release extensions share; each extension type has its own view.
 */
public abstract class ReleaseExtensionView {
    private final String id;
    private final String type;
    private final String title;

    protected ReleaseExtensionView(ReleaseExtension extension) {
        this.id = extension.getId();
        this.type = extension.getType().toString();
        this.title = extension.getTitle();
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }
}
