/*
 * Turns a release extension into its view by asking the first injected converter whose declared
 * extension class accepts the instance in an instanceof test. Spring fills the list with every
 * ReleaseExtensionViewConverter bean, so when several classes match, the order of the list
 * decides. For example, a converter for a superclass placed before one for its subclass takes that
 * subclass as well.
 */
package com.torrotro.xlrelease.views.converters;

import com.torrotro.xlrelease.domain.ReleaseExtension;
import com.torrotro.xlrelease.views.ReleaseExtensionView;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Picks the converter that handles the extension's class; plugin subtypes of an extension type share its Java class.
 */
@Component
public class ReleaseExtensionsViewConverter {

    private final List<ReleaseExtensionViewConverter<?, ?>> converters;

    public ReleaseExtensionsViewConverter(List<ReleaseExtensionViewConverter<?, ?>> converters) {
        this.converters = converters;
    }

    @SuppressWarnings("unchecked")
    public ReleaseExtensionView toView(ReleaseExtension releaseExtension) {
        // The unchecked cast holds because the filter has just shown that the extension is an
        // instance of that converter's class. With no match, an IllegalArgumentException names the
        // extension's id and type.
        ReleaseExtensionViewConverter<ReleaseExtension, ?> converter = (ReleaseExtensionViewConverter<ReleaseExtension, ?>) converters.stream()
                .filter(c -> c.getReleaseExtensionClass().isInstance(releaseExtension))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(
                        String.format("No view for release extension '%s' of type %s", releaseExtension.getId(), releaseExtension.getType())));
        return converter.toView(releaseExtension);
    }
}
