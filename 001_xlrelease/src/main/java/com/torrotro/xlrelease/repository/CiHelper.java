/*
 * Changes configuration items in place: one helper empties a release's contained children through
 * its type descriptor, the other clears an item's token.
 */
package com.torrotro.xlrelease.repository;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.xlrelease.domain.Release;

import java.util.ArrayList;
import java.util.HashSet;

public class CiHelper {

    /**
     * Empties every item the release contains (phases, variables, attachments, extensions, teams), leaving its own
     * properties.
     */
    public static void stripChildrenCis(Release release) {
        for (PropertyDescriptor pd : release.getType().getDescriptor().getPropertyDescriptors()) {
            // Only containment properties are changed; properties that refer to items held
            // elsewhere keep their values.
            if (!pd.isAsContainment()) {
                continue;
            }
            // Lists and sets become new empty collections rather than null, so code that iterates
            // them still works.
            switch (pd.getKind()) {
                case LIST_OF_CI:
                    pd.set(release, new ArrayList<>());
                    break;
                case SET_OF_CI:
                    pd.set(release, new HashSet<>());
                    break;
                // Any other containment kind, such as a single contained item, is set to null.
                default:
                    pd.set(release, null);
                    break;
            }
        }
    }

    public static void eraseTokens(ConfigurationItem ci) {
        // Items that do not extend BaseConfigurationItem are left unchanged.
        if (ci instanceof BaseConfigurationItem) {
            ((BaseConfigurationItem) ci).set$token(null);
        }
    }
}
