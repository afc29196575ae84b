/*
 * A JSR-223 SimpleScriptContext that callers fill with engine-scope bindings before a script runs:
 * the version at construction, then on request the release, phase and task, API services named "_"
 * plus the service name, a logger and task properties. Property names are also collected into two
 * lists, stored as attributes under CONTEXT_BINDINGS_TO_WRAP and CONTEXT_BINDINGS_TO_UNWRAP, which
 * record which bindings belong to each group. The context also holds the XlrScript objects, and
 * whether policy permissions must be checked depends on them.
 */
package com.torrotro.xlrelease.script;

import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plumbing.CurrentVersion;
import com.torrotro.xlrelease.api.XLReleaseServiceHolder;
import com.torrotro.xlrelease.domain.Configuration;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.script.ScriptContext;
import javax.script.SimpleScriptContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XlrScriptContext extends SimpleScriptContext implements AutoCloseable {

    public static final String CONTEXT_BINDINGS_TO_UNWRAP = "_contextBindingsToUnWrap";
    public static final String CONTEXT_BINDINGS_TO_WRAP = "_contextBindingsToWrap";

    public static final String ATTRIBUTE_RELEASE_VARIABLES = "_releaseVariables";
    public static final String ATTRIBUTE_GLOBAL_VARIABLES = "_globalVariables";
    public static final String ATTRIBUTE_FOLDER_VARIABLES = "_folderVariables";

    public static final String ATTR_VERSION = "_version";
    public static final String ATTR_RELEASE = "release";
    public static final String ATTR_PHASE = "phase";
    public static final String ATTR_TASK = "task";
    public static final String ATTR_VALUE_PROVIDER = "_valueProvider";
    public static final String ATTR_VALUE_PROVIDER_RESULT = "result";

    public static final String CONFIGURATION_ID_PROPERTY_NAME = "id";

    /**
     * Fixed at construction; the no-argument constructor uses a random UUID.
     */
    private final String executionId;

    private String scriptPathForLog;
    private static final Logger scriptLogger = LoggerFactory.getLogger("xlrelease.script");
    /**
     * Returned as is by getScripts, so callers share and can change this list.
     */
    private final List<XlrScript> scripts = new ArrayList<>();

    public XlrScriptContext() {
        this(UUID.randomUUID().toString());
    }

    public XlrScriptContext(String executionId) {
        this.executionId = executionId;
        // Set in the constructor, so every context carries the version binding before anything
        // else is added.
        setAttribute(ATTR_VERSION, CurrentVersion.get(), ENGINE_SCOPE);
    }

    public String getExecutionId() {
        return executionId;
    }

    /**
     * Overwrites any existing release, phase or task bindings in engine scope.
     */
    public void addDomainObjects(Task task) {
        final Release release = task.getRelease();
        setAttribute(ATTR_RELEASE, release, ENGINE_SCOPE);
        setAttribute(ATTR_PHASE, task.getPhase(), ENGINE_SCOPE);
        setAttribute(ATTR_TASK, task, ENGINE_SCOPE);
    }

    public void addApi() {
        // Every API service except the one named "taskReportingApi" is bound; a service named
        // "releaseApi" would appear as "_releaseApi". addCustomScriptApi binds them all without
        // that exclusion.
        XLReleaseServiceHolder.getApiServices().stream().filter(apiService -> !"taskReportingApi".equals(apiService.serviceName())).forEach(apiService -> setAttribute("_" + apiService.serviceName(), apiService, ENGINE_SCOPE));
    }

    public void addCustomScriptApi() {
        XLReleaseServiceHolder.getApiServices().forEach(apiService -> setAttribute("_" + apiService.serviceName(), apiService, ENGINE_SCOPE));
    }

    public void addScriptLogger() {
        setAttribute("logger", scriptLogger, ENGINE_SCOPE);
    }

    /**
     * Properties whose type is a Configuration CI are bound as a map of id plus that
     * configuration's properties. Every other property is bound with its raw value and its name is
     * added to the wrap list.
     */
    public void addProperties(ConfigurationItem configurationItem, Collection<PropertyDescriptor> properties) {
        for (PropertyDescriptor propertyDescriptor : properties) {
            String propertyName = propertyDescriptor.getName();
            if (ciIsSubTypeOfConfiguration(propertyDescriptor)) {
                setAttribute(propertyName, getPropertiesMap(configurationItem, propertyName), ENGINE_SCOPE);
            } else {
                setAttribute(propertyName, configurationItem.getProperty(propertyName), ENGINE_SCOPE);
                addBindingToSugarify(propertyName, this, CONTEXT_BINDINGS_TO_WRAP);
            }
        }
    }

    public void addPropertyBindings(Collection<PropertyDescriptor> properties) {
        properties.forEach(pd -> addBindingToSugarify(pd.getName(), this, CONTEXT_BINDINGS_TO_UNWRAP));
    }

    public void setScriptPathForLog(String scriptPathForLog) {
        this.scriptPathForLog = scriptPathForLog;
    }

    public String getScriptPathForLog() {
        return scriptPathForLog;
    }

    /**
     * Returns null when the property is unset, so the binding is then set to null; otherwise the
     * map holds "id" followed by each property named by the configuration type's descriptor.
     */
    private Map<String, Object> getPropertiesMap(ConfigurationItem configurationItem, String propertyName) {
        Configuration ciProperty = configurationItem.getProperty(propertyName);
        Map<String, Object> ciProperties = null;
        if (null != ciProperty) {
            ciProperties = new HashMap<>();
            ciProperties.put(CONFIGURATION_ID_PROPERTY_NAME, ciProperty.getId());
            Descriptor descriptor = ciProperty.getType().getDescriptor();
            for (PropertyDescriptor ciPropertyDescriptor : descriptor.getPropertyDescriptors()) {
                ciProperties.put(ciPropertyDescriptor.getName(), ciProperty.getProperty(ciPropertyDescriptor.getName()));
            }
        }
        return ciProperties;
    }

    private boolean ciIsSubTypeOfConfiguration(PropertyDescriptor propertyDescriptor) {
        // Only CI-kind properties qualify, and only when their referenced type is Configuration or
        // one of its subtypes.
        return propertyDescriptor.getKind() == PropertyKind.CI && propertyDescriptor.getReferencedType().isSubTypeOf(Type.valueOf(Configuration.class));
    }

    private void addBindingToSugarify(String bindingName, ScriptContext scriptContext, String sugarifyType) {
        // The list lives in the context itself; it is created and stored in engine scope on first
        // use, and later names are appended, so a repeated name appears twice.
        List<String> sugarifiedNames = (List<String>) scriptContext.getAttribute(sugarifyType);
        if (sugarifiedNames == null) {
            sugarifiedNames = new ArrayList<>();
            scriptContext.setAttribute(sugarifyType, sugarifiedNames, ScriptContext.ENGINE_SCOPE);
        }
        sugarifiedNames.add(bindingName);
    }

    public Collection<Object> getValueProviderResult() {
        // Returns whatever the script bound under "result" in engine scope, or null if it bound
        // nothing.
        return (Collection<Object>) this.getAttribute(ATTR_VALUE_PROVIDER_RESULT, ENGINE_SCOPE);
    }

    @Override
    public void close() throws Exception {

    }

    public List<XlrScript> getScripts() {
        return scripts;
    }

    public void addScript(XlrScript script) {
        scripts.add(script);
    }

    public boolean shouldCheckPolicyPermissions() {
        // True as soon as any added script asks for permission checks; false when no scripts were
        // added.
        return scripts.stream().anyMatch(XlrScript::checkPermissions);
    }

    public void merge(ScriptContext other, int scope) {
        // Copies the other context's bindings for this scope into this one, replacing entries with
        // the same name. Both contexts need bindings set for that scope.
        this.getBindings(scope).putAll(other.getBindings(scope));
    }
}
