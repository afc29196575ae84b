package com.torrotro.xlrelease.script;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.xlrelease.domain.CustomScriptTask;
import com.torrotro.xlrelease.domain.PythonScript;
import com.torrotro.xlrelease.utils.SensitiveValueScrubber;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.script.ScriptContext;

public class ScriptServiceHelper {

    /**
     * The values a custom script left in its output and transitional properties, as plain Java values with sensitive
     * values scrubbed; password properties keep their value. Properties pointing to a configuration item are bound
     * as maps of its properties, so they are not read back.
     */
    public static Map<String, Object> extractTransitionalAndOutputPropertyValues(CustomScriptTask task, XlrScriptContext scriptContext,
                                                                                 SensitiveValueScrubber scrubber) {
        PythonScript pythonScript = task.getPythonScript();
        List<PropertyDescriptor> properties = new ArrayList<>(pythonScript.getOutputProperties());
        properties.addAll(pythonScript.getTransitionalProperties());

        Map<String, Object> values = new HashMap<>();
        for (PropertyDescriptor property : properties) {
            if (property.getKind() == PropertyKind.CI) {
                continue;
            }
            SensitiveValueScrubber valueScrubber = property.isPassword() ? SensitiveValueScrubber.disabled() : scrubber;
            values.put(property.getName(), toJava(scriptContext.getAttribute(property.getName(), ScriptContext.ENGINE_SCOPE), valueScrubber));
        }
        return values;
    }

    /**
     * Python lists, sets and dicts reach Java as views of the Python objects; they are copied into Java ones.
     */
    private static Object toJava(Object value, SensitiveValueScrubber scrubber) {
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((key, element) -> map.put(key, toJava(element, scrubber)));
            return map;
        } else if (value instanceof Set) {
            Set<Object> set = new LinkedHashSet<>();
            ((Set<?>) value).forEach(element -> set.add(toJava(element, scrubber)));
            return set;
        } else if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            ((Collection<?>) value).forEach(element -> list.add(toJava(element, scrubber)));
            return list;
        }
        return scrubber.scrub(value);
    }
}
