package com.torrotro.xlrelease.utils;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Hides the values of the password variables that a task used from what its script prints.
 */
public class SensitiveValueScrubber {
    public static final String MASK = "********";

    private final List<String> sensitiveValues;

    public SensitiveValueScrubber(Set<String> variablesUsed, Map<String, String> passwordVariables) {
        // Longer values go first, so a value that contains another is hidden whole.
        this.sensitiveValues = passwordVariables.entrySet().stream()
                .filter(entry -> variablesUsed.contains(entry.getKey()) && entry.getValue() != null && !entry.getValue().isEmpty())
                .map(Map.Entry::getValue)
                .sorted(Comparator.comparingInt(String::length).reversed())
                .collect(Collectors.toList());
    }

    public static SensitiveValueScrubber disabled() {
        return new SensitiveValueScrubber(Set.of(), Map.of());
    }

    public boolean isEnabled() {
        return !sensitiveValues.isEmpty();
    }

    public String scrub(String text) {
        if (text == null) {
            return null;
        }
        String scrubbed = text;
        for (String value : sensitiveValues) {
            scrubbed = scrubbed.replace(value, MASK);
        }
        return scrubbed;
    }

    public Object scrub(Object value) {
        return value instanceof String ? scrub((String) value) : value;
    }
}
