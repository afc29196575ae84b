/*
 * Request form read field by field by `VariableComponent.createVariable` to build a template
 * variable.
 */
package com.torrotro.xlrelease.api.v1.forms;

import com.torrotro.xlrelease.domain.variables.ValueProviderConfiguration;

/**
 * A new variable of a template; its type names the kind of variable, e.g. "xlrelease.StringVariable".
 */
public class Variable {
    /**
     * May come with variable syntax. `createVariable` strips it and rejects a key that is blank
     * afterwards.
     */
    private String key;
    private String type;
    /**
     * Set on the new variable only when not null, as an untyped value.
     */
    private Object value;
    /**
     * Both flags start true, so a form that never sets them keeps true.
     */
    private boolean requiresValue = true;
    private boolean showOnReleaseStart = true;
    private String label;
    private String description;
    /**
     * Passed to the new variable as given. `createVariable` then gives it an id under the
     * variable.
     */
    private ValueProviderConfiguration valueProvider;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public boolean isRequiresValue() {
        return requiresValue;
    }

    public void setRequiresValue(boolean requiresValue) {
        this.requiresValue = requiresValue;
    }

    public boolean isShowOnReleaseStart() {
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
        return valueProvider;
    }

    public void setValueProvider(ValueProviderConfiguration valueProvider) {
        this.valueProvider = valueProvider;
    }
}
