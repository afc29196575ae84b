package com.torrotro.xlrelease.repository;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.Optional;

/**
 * One property of one configuration item, to read and write its value.
 */
public class CiProperty {
    private final ConfigurationItem ci;
    private final PropertyDescriptor descriptor;

    private CiProperty(ConfigurationItem ci, PropertyDescriptor descriptor) {
        this.ci = ci;
        this.descriptor = descriptor;
    }

    /**
     * Empty when the type of the item has no property of that name.
     */
    public static Optional<CiProperty> of(ConfigurationItem ci, String propertyName) {
        return Optional.ofNullable(ci.getType().getDescriptor().getPropertyDescriptor(propertyName))
                .map(descriptor -> new CiProperty(ci, descriptor));
    }

    public PropertyDescriptor getDescriptor() {
        return descriptor;
    }

    public Object getValue() {
        return descriptor.get(ci);
    }

    public void setValue(Object value) {
        descriptor.set(ci, value);
    }
}
