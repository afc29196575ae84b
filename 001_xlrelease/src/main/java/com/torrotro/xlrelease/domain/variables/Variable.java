/*
 * Base for typed variables. Subclasses supply getValue, setUntypedValue and getEmptyValue, while
 * this class keeps the key, label, description, two flags and an optional contained value
 * provider. isValueEmpty and getValueAsString work only through getValue, so they behave the same
 * way for every subtype.
 */
package com.torrotro.xlrelease.domain.variables;

import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

/**
 * A named value of a release, folder or the whole server, referred to as ${key}.
 */
public abstract class Variable extends BaseConfigurationItem {

    @Property
    private String key;

    /**
     * Both flags start true and change only through their setters.
     */
    @Property
    private boolean requiresValue = true;

    @Property
    private boolean showOnReleaseStart = true;

    @Property
    private String label;

    @Property
    private String description;

    @Property(asContainment = true)
    private ValueProviderConfiguration valueProvider;

    public abstract Object getValue();

    public abstract void setUntypedValue(Object value);

    public abstract Object getEmptyValue();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean isRequiresValue() {
        return requiresValue;
    }

    public void setRequiresValue(boolean requiresValue) {
        this.requiresValue = requiresValue;
    }

    public boolean getShowOnReleaseStart() {
        return showOnReleaseStart;
    }

    public void setShowOnReleaseStart(boolean showOnReleaseStart) {
        this.showOnReleaseStart = showOnReleaseStart;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ValueProviderConfiguration getValueProvider() {
        if (valueProvider != null) {
            // The back-reference is set on each read rather than in the setter, so a provider
            // placed in the field by any route points to this variable once fetched.
            valueProvider.setVariable(this);
        }
        return valueProvider;
    }

    public void setValueProvider(ValueProviderConfiguration valueProvider) {
        this.valueProvider = valueProvider;
    }

    public boolean isPassword() {
        return false;
    }

    public boolean isValueEmpty() {
        Object value = getValue();
        // Empty means null or an empty toString: "" is empty, while " " is not.
        return value == null || value.toString().isEmpty();
    }

    public String getValueAsString() {
        Object value = getValue();
        return value == null ? null : value.toString();
    }
}
