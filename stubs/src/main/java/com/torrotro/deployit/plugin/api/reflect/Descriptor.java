// Stand-in for the platform's type descriptor: properties, supertype and instantiation of one registered type.
package com.torrotro.deployit.plugin.api.reflect;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.springframework.beans.BeanUtils;

public class Descriptor {

    private final Type type;
    private final Descriptor superDescriptor;
    private final Class<? extends ConfigurationItem> javaClass;
    private final boolean virtual;
    private final Map<String, PropertyDescriptor> properties;

    Descriptor(Type type, Descriptor superDescriptor, Class<? extends ConfigurationItem> javaClass, boolean virtual,
               Map<String, PropertyDescriptor> properties) {
        this.type = type;
        this.superDescriptor = superDescriptor;
        this.javaClass = javaClass;
        this.virtual = virtual;
        this.properties = properties;
    }

    public Type getType() {
        return type;
    }

    public Collection<PropertyDescriptor> getPropertyDescriptors() {
        return Collections.unmodifiableCollection(properties.values());
    }

    public PropertyDescriptor getPropertyDescriptor(String name) {
        return properties.get(name);
    }

    public boolean isVirtual() {
        return virtual;
    }

    public boolean isAssignableTo(Type other) {
        for (Descriptor d = this; d != null; d = d.superDescriptor) {
            if (d.type.equals(other)) {
                return true;
            }
        }
        return false;
    }

    public Class<? extends ConfigurationItem> getJavaClass() {
        return javaClass;
    }

    @SuppressWarnings("unchecked")
    public <T extends ConfigurationItem> T newInstance(String id) {
        ConfigurationItem ci = BeanUtils.instantiateClass(javaClass);
        ci.setType(type);
        ci.setId(id);
        for (PropertyDescriptor pd : properties.values()) {
            if (pd.isSynthetic() && pd.getDefaultValue() != null) {
                pd.set(ci, pd.getDefaultValue());
            }
        }
        return (T) ci;
    }

    Map<String, PropertyDescriptor> properties() {
        return properties;
    }
}
