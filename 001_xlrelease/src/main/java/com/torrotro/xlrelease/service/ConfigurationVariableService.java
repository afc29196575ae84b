/*
 * Substitutes variable values into the properties of a configuration item, changing the item in
 * place. resolveFromCi builds one lookup from the global variables, then lays the variables of the
 * item's release over it, so a release variable wins over a global one with the same key. Each
 * property the caller picks is then rewritten; when the property holds a Configuration, every
 * property of that configuration is rewritten instead. String, list, set and map-of-string
 * properties are rewritten, and password strings are decrypted for substitution and encrypted
 * again afterwards. replaceFromUsagePoint is a separate static lookup that copies one variable's
 * value onto a usage point's property.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xlrelease.domain.Configuration;
import com.torrotro.xlrelease.domain.PythonScript;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.variables.GlobalVariables;
import com.torrotro.xlrelease.domain.variables.ValueProviderConfiguration;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.domain.variables.reference.VariableMappingUsagePoint;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.variable.VariableHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.springframework.stereotype.Service;

import scala.collection.immutable.Seq;
import scala.jdk.javaapi.CollectionConverters;

/**
 * Fills in the variables that the properties of configuration items refer to, just before a script uses them.
 */
@Service
public class ConfigurationVariableService {

    private final ReleaseService releaseService;

    public ConfigurationVariableService(ReleaseService releaseService) {
        this.releaseService = releaseService;
    }

    /**
     * Replaces the "${key}" references in the text properties that the function picks (and in the properties of
     * the configuration items they point to) with the values of the global variables and of the variables of the
     * item's release, password values decrypted. The item is changed in place.
     */
    public <T extends ConfigurationItem> void resolveFromCi(T ci, GlobalVariables globalVariables, Function<T, scala.collection.Iterable<PropertyDescriptor>> properties) {
        // Global values go in first so the putAll below can overwrite them: with global a=1 and
        // release a=2, a reference to a resolves to 2.
        Map<String, String> values = variableValues(globalVariables.getVariables());
        // Null when the item is not tied to a release; then only the global variables apply.
        Release release = releaseOf(ci);
        if (release != null) {
            values.putAll(variableValues(release.getVariables()));
        }
        for (PropertyDescriptor property : CollectionConverters.asJava(properties.apply(ci))) {
            Object value = property.get(ci);
            // Substitution goes one level deep: the configuration's own properties are rewritten,
            // but a Configuration held inside it is not followed further.
            if (value instanceof Configuration) {
                Configuration configuration = (Configuration) value;
                configuration.getType().getDescriptor().getPropertyDescriptors().forEach(pd -> replaceIn(configuration, pd, values));
            } else {
                replaceIn(ci, property, values);
            }
        }
    }

    /**
     * Gives the property of the usage point the value of the variable with the given key.
     */
    public static void replaceFromUsagePoint(String variableKey, VariableMappingUsagePoint usagePoint, Seq<Variable> variables) {
        // Only the first variable whose key equals variableKey is used, and its value is set as
        // getValue returns it, with no decryption. When no key matches, the property is left
        // unchanged.
        CollectionConverters.asJava(variables).stream()
                .filter(variable -> variableKey.equals(variable.getKey()))
                .findFirst()
                .ifPresent(variable -> usagePoint.getRelease().setProperty(usagePoint.getPropertyName(), variable.getValue()));
    }

    /**
     * A script is tied to a release through its custom script task. A value provider is tied to
     * one through its variable's id, from which Ids.releaseIdFrom derives the release id that is
     * then read with decorations. Any other item, or one missing those links, gives null.
     */
    private Release releaseOf(ConfigurationItem ci) {
        if (ci instanceof PythonScript && ((PythonScript) ci).getCustomScriptTask() != null) {
            return ((PythonScript) ci).getCustomScriptTask().getRelease();
        }
        if (ci instanceof ValueProviderConfiguration) {
            Variable variable = ((ValueProviderConfiguration) ci).getVariable();
            if (variable != null && variable.getId() != null) {
                return releaseService.findById(Ids.releaseIdFrom(variable.getId()));
            }
        }
        return null;
    }

    /**
     * Keys are put in variable syntax so they match the references in the text. Variables with
     * empty values are left out, so a reference to one stays as written. Password values are
     * decrypted here, so the map holds plain text.
     */
    private static Map<String, String> variableValues(List<Variable> variables) {
        Map<String, String> values = new LinkedHashMap<>();
        variables.stream()
                .filter(variable -> !variable.isValueEmpty())
                .forEach(variable -> values.put(VariableHelper.withVariableSyntax(variable.getKey()), variable.isPassword()
                        ? PasswordEncrypter.getInstance().ensureDecrypted(variable.getValueAsString())
                        : variable.getValueAsString()));
        return values;
    }

    /**
     * A stored password is encrypted, references and all; it stays encrypted once they are replaced.
     */
    private static String replaceInPassword(String value, Map<String, String> values) {
        PasswordEncrypter encrypter = PasswordEncrypter.getInstance();
        String plain = encrypter.ensureDecrypted(value);
        String replaced = VariableHelper.replaceAll(plain, values);
        // When nothing was replaced, the stored ciphertext is returned as it was; only a changed
        // value is encrypted anew.
        return replaced.equals(plain) ? value : encrypter.encrypt(replaced);
    }

    @SuppressWarnings("unchecked")
    private static void replaceIn(ConfigurationItem ci, PropertyDescriptor property, Map<String, String> values) {
        Object value = property.get(ci);
        // Unset properties are skipped, so null never reaches the casts below.
        if (value == null) {
            return;
        }
        switch (property.getKind()) {
            case STRING:
                // Password strings go through replaceInPassword so they are stored encrypted again
                // after substitution.
                property.set(ci, property.isPassword() ? replaceInPassword((String) value, values) : VariableHelper.replaceAll((String) value, values));
                break;
            case LIST_OF_STRING:
                // A new list is built and set rather than editing the old one; element order is
                // kept.
                List<String> list = new ArrayList<>();
                ((Collection<String>) value).forEach(element -> list.add(VariableHelper.replaceAll(element, values)));
                property.set(ci, list);
                break;
            case SET_OF_STRING:
                // Elements that become equal after substitution collapse into one: with a=x,
                // {"${a}", "x"} becomes {"x"}.
                Set<String> set = new LinkedHashSet<>();
                ((Collection<String>) value).forEach(element -> set.add(VariableHelper.replaceAll(element, values)));
                property.set(ci, set);
                break;
            case MAP_STRING_STRING:
                Map<String, String> map = new LinkedHashMap<>((Map<String, String>) value);
                // Only the values are substituted; map keys are kept as they are.
                map.replaceAll((key, element) -> VariableHelper.replaceAll(element, values));
                property.set(ci, map);
                break;
            // Properties of any other kind are left as they are.
            default:
                break;
        }
    }
}
