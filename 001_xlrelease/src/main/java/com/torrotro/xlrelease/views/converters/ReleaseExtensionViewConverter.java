/*
 * Contract for turning one kind of release extension into its view and for naming the extension
 * class it handles.
 */
package com.torrotro.xlrelease.views.converters;

import com.torrotro.xlrelease.domain.ReleaseExtension;
import com.torrotro.xlrelease.views.ReleaseExtensionView;

public interface ReleaseExtensionViewConverter<T extends ReleaseExtension, U extends ReleaseExtensionView> {
    U toView(T releaseExtension);

    Class<? extends T> getReleaseExtensionClass();
}
