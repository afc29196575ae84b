/*
 * Finds and replaces "${...}" references in text, and walks a release through its type descriptors
 * to run a text operation on every string property of the release and of the items it contains.
 * visitText is the one traversal behind both findUsedVariableKeys, whose operator hands each text
 * back unchanged, and replaceInRelease, whose results are written back. The other helpers index
 * variables by key, fill template variables from given values and merge global with release
 * variables.
 */
package com.torrotro.xlrelease.variable;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.json.CiJson;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Variable references are written "${key}".
 */
public class VariableHelper {

    /**
     * Group 1 is the text between "${" and the first "}" and must not be empty, so "${}" is no
     * reference. In "a ${x} b ${y}" the matches are "${x}" and "${y}", with groups "x" and "y".
     */
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)}");

    public static String replaceAll(String text, Map<String, String> values) {
        return replaceAll(text, values, new HashSet<>(), false);
    }

    /**
     * Replaces every reference that has a value, by "${key}", and adds those keys to usedKeys. A reference without a
     * value stays, or with removeUnresolved it is dropped.
     */
    public static String replaceAll(String text, Map<String, String> values, Set<String> usedKeys, boolean removeUnresolved) {
        if (text == null) {
            return null;
        }
        Matcher matcher = VARIABLE.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String reference = matcher.group();
            // The lookup key is the whole match: with values {"${x}": "1"}, "a ${x}" becomes "a 1"
            // and "${x}" goes into usedKeys.
            String value = values.get(reference);
            if (value != null) {
                usedKeys.add(reference);
                // quoteReplacement keeps "$" and "\" in a value literal; otherwise a value such as
                // "$1" would be read as a group reference.
                matcher.appendReplacement(result, Matcher.quoteReplacement(value));
            } else {
                matcher.appendReplacement(result, Matcher.quoteReplacement(removeUnresolved ? "" : reference));
            }
        }
        // Adds the text after the last match, or all of the text when nothing matched.
        matcher.appendTail(result);
        return result.toString();
    }

    public static Set<String> collectVariableKeys(String text) {
        Set<String> keys = new LinkedHashSet<>();
        if (text != null) {
            Matcher matcher = VARIABLE.matcher(text);
            while (matcher.find()) {
                // Bare keys from group 1, unlike the whole references replaceAll uses; the
                // LinkedHashSet keeps first-seen order and drops repeats.
                keys.add(matcher.group(1));
            }
        }
        return keys;
    }

    public static String withoutVariableSyntax(String variable) {
        if (variable == null) {
            return null;
        }
        Matcher matcher = VARIABLE.matcher(variable);
        // Only a string that is one whole reference is unwrapped: "${x}" gives "x", while "a${x}"
        // or "x" come back as they are.
        return matcher.matches() ? matcher.group(1) : variable;
    }

    public static String withVariableSyntax(String key) {
        return "${" + key + "}";
    }

    public static boolean containsOnlyVariable(String text) {
        // Surrounding whitespace is trimmed, so " ${x} " counts. "${x}${y}" does not, since "}"
        // cannot occur inside the braces and one match must span the whole text.
        return text != null && VARIABLE.matcher(text.trim()).matches();
    }

    public static Map<String, Variable> indexByKey(List<Variable> variables) {
        Map<String, Variable> byKey = new LinkedHashMap<>();
        // A later variable with the same key replaces the earlier one's value while keeping its
        // position.
        variables.forEach(variable -> byKey.put(variable.getKey(), variable));
        return byKey;
    }

    /**
     * Copies of the template's variables, with the value of the variable of the same key where one is given.
     */
    public static List<Variable> fillVariableValues(List<Variable> templateVariables, List<Variable> values) {
        Map<String, Variable> valuesByKey = indexByKey(values);
        return templateVariables.stream().map(variable -> {
            Variable copy = CiJson.copy(variable);
            // Given variables whose key is not in the template are ignored; a matching key sets
            // the value even when the given value is null.
            if (valuesByKey.containsKey(variable.getKey())) {
                copy.setUntypedValue(valuesByKey.get(variable.getKey()).getValue());
            }
            return copy;
        }).collect(Collectors.toList());
    }

    /**
     * The release's own variables and the global and folder variables decorated onto it, by key.
     */
    public static Map<String, Variable> getAllReleaseVariablesByKeys(Release release) {
        // Global variables go in first and the release's own are put over them, so on a shared key
        // the release variable wins.
        Map<String, Variable> byKey = new LinkedHashMap<>(release.getGlobalVariables().getVariablesByKeys());
        byKey.putAll(release.getVariablesByKeys());
        return byKey;
    }

    /**
     * Keys of the variables referred to anywhere in the release: its fields and those of everything it contains.
     */
    public static Set<String> findUsedVariableKeys(Release release) {
        Set<String> keys = new LinkedHashSet<>();
        visitText(release, text -> {
            keys.addAll(collectVariableKeys(text));
            // The texts stay as they were, though visitText still sets each non-null string
            // collection and map to a new copy.
            return text;
        });
        return keys;
    }

    public static Map<String, String> getUsedStringVariables(Release release) {
        Set<String> used = findUsedVariableKeys(release);
        // Entry keys are unwrapped to compare with the bare keys found in the release; a key
        // already bare passes through unchanged. On duplicate keys the first value is kept.
        return release.getAllStringVariableValues().entrySet().stream()
                .filter(entry -> used.contains(withoutVariableSyntax(entry.getKey())))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (first, second) -> first, LinkedHashMap::new));
    }

    /**
     * Replaces the text of every field in the release and what it contains with what the operator makes of it.
     */
    public static void replaceInRelease(Release release, UnaryOperator<String> replacement) {
        visitText(release, replacement);
    }

    @SuppressWarnings("unchecked")
    private static void visitText(ConfigurationItem ci, UnaryOperator<String> visitor) {
        for (PropertyDescriptor pd : ci.getType().getDescriptor().getPropertyDescriptors()) {
            Object value = pd.get(ci);
            switch (pd.getKind()) {
                case STRING:
                    if (value != null) {
                        pd.set(ci, visitor.apply((String) value));
                    }
                    break;
                case LIST_OF_STRING:
                case SET_OF_STRING:
                    if (value != null) {
                        // A new collection of the same kind replaces the old one, keeping its
                        // order; in a set, two texts that map to the same result become one.
                        Collection<String> replaced = pd.getKind() == PropertyKind.LIST_OF_STRING ? new ArrayList<>() : new LinkedHashSet<>();
                        ((Collection<String>) value).forEach(text -> replaced.add(visitor.apply(text)));
                        pd.set(ci, replaced);
                    }
                    break;
                case MAP_STRING_STRING:
                    if (value != null) {
                        Map<String, String> replaced = new LinkedHashMap<>();
                        ((Map<String, String>) value).forEach((key, text) -> replaced.put(key, visitor.apply(text)));
                        pd.set(ci, replaced);
                    }
                    break;
                case CI:
                    // Only contained items are descended into; the texts of items that are merely
                    // referenced are neither collected nor replaced.
                    if (value != null && pd.isAsContainment()) {
                        visitText((ConfigurationItem) value, visitor);
                    }
                    break;
                case LIST_OF_CI:
                case SET_OF_CI:
                    if (value != null && pd.isAsContainment()) {
                        ((Collection<ConfigurationItem>) value).forEach(child -> visitText(child, visitor));
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
