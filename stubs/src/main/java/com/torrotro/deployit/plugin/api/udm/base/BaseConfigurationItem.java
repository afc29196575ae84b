// Stand-in for the platform's configuration item base class: id, type, and properties read and written through the type registry.
package com.torrotro.deployit.plugin.api.udm.base;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.CiAttributes;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.HashMap;
import java.util.Map;

public class BaseConfigurationItem implements ConfigurationItem {

    private String id;

    private Type type;

    // Values of properties declared in synthetic.xml; PropertyDescriptor reaches this field reflectively.
    private final Map<String, Object> syntheticValues = new HashMap<>();

    private final Map<String, Object> $metadata = new HashMap<>();

    private String $token;

    private final CiAttributes $ciAttributes = new CiAttributes();

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public Type getType() {
        if (type == null) {
            type = Type.valueOf(getClass());
        }
        return type;
    }

    @Override
    public void setType(Type type) {
        this.type = type;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getProperty(String name) {
        return (T) descriptorOf(name).get(this);
    }

    @Override
    public void setProperty(String name, Object value) {
        descriptorOf(name).set(this, value);
    }

    @Override
    public boolean hasProperty(String name) {
        return getType().getDescriptor().getPropertyDescriptor(name) != null;
    }

    private PropertyDescriptor descriptorOf(String name) {
        PropertyDescriptor pd = getType().getDescriptor().getPropertyDescriptor(name);
        if (pd == null) {
            throw new IllegalArgumentException(String.format("Type %s has no property %s", getType(), name));
        }
        return pd;
    }

    public Map<String, Object> get$metadata() {
        return $metadata;
    }

    public String get$token() {
        return $token;
    }

    public void set$token(String token) {
        this.$token = token;
    }

    public CiAttributes get$ciAttributes() {
        return $ciAttributes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Items without an id yet are only equal to themselves, so new items do not collapse in sets.
        return id != null && o instanceof ConfigurationItem && id.equals(((ConfigurationItem) o).getId());
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }

    @Override
    public String toString() {
        return getType() + " " + id;
    }
}
