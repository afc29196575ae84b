/*
 * The part of a custom script task that a plugin defines: display color and icon, and, read
 * through the type system, the script locations and the input, output and transitional properties.
 * A property becomes an input or an output only through its category name in the type definition.
 * Both script locations treat a missing or empty value as unset. The owning task is set from
 * CustomScriptTask.setContainer and is not stored.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.util.Collection;
import java.util.stream.Collectors;

/**
 * The plugin side of a custom script task: plugin types extend xlrelease.PythonScript in synthetic.xml, adding input
 * and output properties (by category) and optionally scriptLocation and abortScriptLocation. Without a scriptLocation
 * the script is "<prefix>/<Name>.py" on the classpath.
 */
public class PythonScript extends BaseConfigurationItem {

    /**
     * Category names that propertiesOf compares with PropertyDescriptor.getCategory through
     * equals, so case matters.
     */
    public static final String INPUT = "input";
    public static final String OUTPUT = "output";
    public static final String TRANSITIONAL = "transitional";

    @Property(defaultValue = "#9966cc")
    private String taskColor = "#9966cc";

    @Property
    private String iconLocation;

    @Property
    private String iconClass;

    private CustomScriptTask customScriptTask;

    public CustomScriptTask getCustomScriptTask() {
        return customScriptTask;
    }

    void setCustomScriptTask(CustomScriptTask customScriptTask) {
        this.customScriptTask = customScriptTask;
    }

    public String getTaskColor() {
        return taskColor;
    }

    public String getIconLocation() {
        return iconLocation;
    }

    public String getIconClass() {
        return iconClass;
    }

    public String getScriptLocation() {
        // An empty value counts as unset, as does a type that has no such property.
        String location = syntheticString("scriptLocation");
        if (location != null) {
            return location;
        }
        Type type = getType();
        // Example: a type with prefix "myplugin" and name "Deploy" gives "myplugin/Deploy.py".
        return type.getPrefix() + "/" + type.getName() + ".py";
    }

    public String getAbortScriptLocation() {
        // Null unless the type defines a non-empty abortScriptLocation;
        // CustomScriptTask.hasAbortScript depends on that.
        return syntheticString("abortScriptLocation");
    }

    public Collection<PropertyDescriptor> getInputProperties() {
        return propertiesOf(INPUT);
    }

    public Collection<PropertyDescriptor> getOutputProperties() {
        return propertiesOf(OUTPUT);
    }

    public Collection<PropertyDescriptor> getTransitionalProperties() {
        return propertiesOf(TRANSITIONAL);
    }

    private Collection<PropertyDescriptor> propertiesOf(String category) {
        // Scans all descriptors of the type on each call and returns a new list; a descriptor
        // without a category never matches, since equals is called on the constant.
        return getType().getDescriptor().getPropertyDescriptors().stream()
                .filter(pd -> category.equals(pd.getCategory()))
                .collect(Collectors.toList());
    }

    private String syntheticString(String name) {
        // The hasProperty check comes before getProperty, so a type that does not declare the
        // property gives null.
        if (!hasProperty(name)) {
            return null;
        }
        Object value = getProperty(name);
        // Any value is turned into text with toString.
        return value == null || value.toString().isEmpty() ? null : value.toString();
    }
}
