/*
 * Builds hierarchical ids as parent/child paths whose last segment begins with the item's kind,
 * the simple name of its topmost class below PlanItem, BaseConfigurationItem or Object.
 * assignNewIds walks a release's containment properties recursively, records each old-to-new id
 * pair, then rewrites gate dependency targets through that map.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.xlrelease.domain.GateTask;
import com.torrotro.xlrelease.domain.PlanItem;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.repository.Ids;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.stereotype.Service;

@Service
public class CiIdService {

    /**
     * A new id under the parent, named after the kind of item: "Release...", "Phase...", "Task...", "Variable...".
     */
    public String getUniqueId(Type type, String parentId) {
        // Example: for a type whose kind is Task under parent "A/B", the id is "A/B/Task" followed
        // by the first 16 hex digits of a random UUID without its dashes.
        return childId(parentId, kindOf(type) + UUID.randomUUID().toString().replace("-", "").substring(0, 16));
    }

    /**
     * Gives the release a new id under the parent, and everything it contains an id under it; an item keeps its own
     * name where it has one of its kind. Dependencies on items of the release follow them.
     */
    public void assignNewIds(Release release, String parentId) {
        Map<String, String> newIds = new HashMap<>();
        assignNewIds(release, parentId, newIds);
        // A target not found in the map, such as an item outside this release, is left as it was.
        release.getAllTasks().stream()
                .filter(task -> task instanceof GateTask)
                .flatMap(task -> ((GateTask) task).getDependencies().stream())
                .forEach(dependency -> dependency.setTarget(newIds.getOrDefault(dependency.getTarget(), dependency.getTarget())));
        release.linkChildren();
    }

    private void assignNewIds(ConfigurationItem ci, String parentId, Map<String, String> newIds) {
        // The release itself always gets a random name; a contained item keeps its last id segment
        // only when that segment already begins with its kind, so "Phase3" stays "Phase3" under
        // the new parent, while an item with no id or another name gets a random one.
        boolean keepsName = !(ci instanceof Release) && ci.getId() != null && Ids.getName(ci.getId()).startsWith(kindOf(ci.getType()));
        String newId = keepsName ? childId(parentId, Ids.getName(ci.getId())) : getUniqueId(ci.getType(), parentId);
        // An item with no old id cannot be a dependency target, so no mapping is recorded for it.
        if (ci.getId() != null) {
            newIds.put(ci.getId(), newId);
        }
        ci.setId(newId);
        for (PropertyDescriptor pd : ci.getType().getDescriptor().getPropertyDescriptors()) {
            // Only containment properties are followed, so references to other items keep their
            // ids.
            if (!pd.isAsContainment()) {
                continue;
            }
            Object value = pd.get(ci);
            if (value instanceof ConfigurationItem) {
                assignNewIds((ConfigurationItem) value, newId, newIds);
            } else if (value instanceof Collection && (pd.getKind() == PropertyKind.LIST_OF_CI || pd.getKind() == PropertyKind.SET_OF_CI)) {
                ((Collection<?>) value).forEach(child -> assignNewIds((ConfigurationItem) child, newId, newIds));
            }
        }
    }

    private static String childId(String parentId, String name) {
        return parentId == null ? name : parentId + "/" + name;
    }

    private static String kindOf(Type type) {
        Class<?> root = type.getDescriptor().getJavaClass();
        // Climbs until the parent class is PlanItem, BaseConfigurationItem or Object, or there is
        // none; a class directly below one of these names its own kind.
        while (root.getSuperclass() != null && root.getSuperclass() != BaseConfigurationItem.class && root.getSuperclass() != PlanItem.class
                && root.getSuperclass() != Object.class) {
            root = root.getSuperclass();
        }
        return root.getSimpleName();
    }
}
