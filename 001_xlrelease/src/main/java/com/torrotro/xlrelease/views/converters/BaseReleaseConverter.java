/*
 * Fills the view fields shared by the full and overview release converters.
 * populateSyntheticProperties copies chosen release properties into a map, reading them through
 * the release type's property descriptors. populateExtensions matches chosen extensions by the
 * name part of their id and converts each one with the converter that the subclass returns from
 * getReleaseExtensionsViewConverter. Each method builds a new map and sets it on the view.
 */
package com.torrotro.xlrelease.views.converters;

import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.ReleaseExtension;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.views.BaseView;
import com.torrotro.xlrelease.views.ReleaseExtensionView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

abstract class BaseReleaseConverter {

    protected abstract ReleaseExtensionsViewConverter getReleaseExtensionsViewConverter();

    /**
     * Only descriptor names that appear in properties are written. A requested name that the type
     * lacks gets no key, and an empty list gives an empty map.
     */
    protected void populateSyntheticProperties(Release release, BaseView view, List<String> properties) {
        Map<String,Object> syntheticProperties = new HashMap<>();
        release.getType().getDescriptor().getPropertyDescriptors().stream()
                .filter(pd -> properties.contains(pd.getName()))
                .forEach(pd -> {
                    // A CI-kind property is reduced to the referenced item's id, so the view holds
                    // a plain value, or null when the property is unset.
                    if (pd.getKind() == PropertyKind.CI) {
                        ConfigurationItem ci = (ConfigurationItem) pd.get(release);
                        syntheticProperties.put(pd.getName(), null != ci ? ci.getId() : null);
                    } else {
                        syntheticProperties.put(pd.getName(), pd.get(release));
                    }
                });
        view.setSyntheticProperties(syntheticProperties);
    }

    protected void populateExtensions(Release release, BaseView view, List<String> extensions) {
        List<ReleaseExtension> releaseExtensions = release.getExtensions();
        Map<String,ReleaseExtensionView> extensionMap = new HashMap<>();
        // For each requested name, the first extension whose id name equals it is converted. A
        // name with no match gets no key, and a repeated name just rewrites the same key.
        extensions.forEach(extension -> {
            Optional<ReleaseExtension> e = releaseExtensions.stream()
                    .filter(releaseExtension -> Ids.getName(releaseExtension.getId()).equals(extension))
                    .findFirst();
            e.ifPresent(releaseExtension ->
                    extensionMap.put(extension, getReleaseExtensionsViewConverter().toView(releaseExtension)));
        });
        view.setExtensions(extensionMap);
    }
}
