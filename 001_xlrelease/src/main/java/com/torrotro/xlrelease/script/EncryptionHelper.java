/*
 * Encrypts or decrypts, in place, the password values reachable from a release. Both entry points
 * hand one string transformation to a recursive walk that visits an item and then each of its
 * properties, descending only into contained child items. encrypt leaves values that are already
 * encrypted unchanged, so calling it twice does not encrypt twice.
 */
package com.torrotro.xlrelease.script;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.variables.Variable;

import java.util.Collection;
import java.util.function.UnaryOperator;

/**
 * Password fields of a release and of what it contains, and the values of its password variables, are stored
 * encrypted.
 */
public class EncryptionHelper {

    public static void encrypt(Release release) {
        PasswordEncrypter encrypter = PasswordEncrypter.getInstance();
        transformPasswords(release, value -> encrypter.isEncrypted(value) ? value : encrypter.encrypt(value));
    }

    public static void decrypt(Release release) {
        transformPasswords(release, PasswordEncrypter.getInstance()::ensureDecrypted);
    }

    @SuppressWarnings("unchecked")
    private static void transformPasswords(ConfigurationItem ci, UnaryOperator<String> transformation) {
        // Password variables keep their value outside the property descriptors, so they are
        // transformed here; empty values are left alone.
        if (ci instanceof Variable && ((Variable) ci).isPassword() && !((Variable) ci).isValueEmpty()) {
            Variable variable = (Variable) ci;
            variable.setUntypedValue(transformation.apply(variable.getValueAsString()));
        }
        for (PropertyDescriptor pd : ci.getType().getDescriptor().getPropertyDescriptors()) {
            Object value = pd.get(ci);
            // Unset properties are skipped, which also stops the recursion at absent children.
            if (value == null) {
                continue;
            }
            // Empty password strings are left as they are rather than transformed.
            if (pd.getKind() == PropertyKind.STRING && pd.isPassword() && !((String) value).isEmpty()) {
                pd.set(ci, transformation.apply((String) value));
            } else if (pd.getKind() == PropertyKind.CI && pd.isAsContainment()) {
                transformPasswords((ConfigurationItem) value, transformation);
            } else if ((pd.getKind() == PropertyKind.LIST_OF_CI || pd.getKind() == PropertyKind.SET_OF_CI) && pd.isAsContainment()) {
                ((Collection<ConfigurationItem>) value).forEach(child -> transformPasswords(child, transformation));
            }
        }
    }
}
