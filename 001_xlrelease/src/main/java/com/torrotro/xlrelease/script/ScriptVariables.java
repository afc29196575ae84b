/*
 * Builds the variable maps that scripts see and turns script edits back into stored changes, for
 * three scopes: release, global and folder (folder variables gathered from the folder's ancestry).
 * Each scope is read, password variables with an external value are dropped, and the rest are
 * cloned with tokens erased. Passwords are then encrypted and null values replaced by each
 * variable's empty value. The initial* methods return whole Variable objects, while the *Variables
 * methods return plain values, made read-only unless the caller is authenticated and may edit that
 * scope. The detect* methods compare a script's value map with the initial variables through a
 * processor, and the process* methods apply the resulting created, updated and deleted lists
 * through the services.
 */
package com.torrotro.xlrelease.script;

import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xlrelease.domain.Changes;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.variables.FolderVariables;
import com.torrotro.xlrelease.domain.variables.PasswordStringVariable;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.repository.CiCloneHelper;
import com.torrotro.xlrelease.repository.CiHelper;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.XLReleasePermissions;
import com.torrotro.xlrelease.service.CiIdService;
import com.torrotro.xlrelease.service.FolderVariableService;
import com.torrotro.xlrelease.service.VariableService;
import com.torrotro.xlrelease.utils.Collectors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ScriptVariables {

    private VariableService variableService;

    private FolderVariableService folderVariableService;

    private PasswordEncrypter passwordEncrypter;

    private CiIdService ciIdService;

    private PermissionChecker permissionChecker;

    @Autowired
    public ScriptVariables(VariableService variableService,
                           FolderVariableService folderVariableService,
                           PasswordEncrypter passwordEncrypter,
                           CiIdService ciIdService,
                           PermissionChecker permissionChecker) {
        this.variableService = variableService;
        this.folderVariableService = folderVariableService;
        this.passwordEncrypter = passwordEncrypter;
        this.ciIdService = ciIdService;
        this.permissionChecker = permissionChecker;

    }

    /**
     * Keeps full Variable objects, unlike releaseVariables, so type and id stay available next to
     * each value; each call reads and clones the release again.
     */
    public Map<String, Variable> initialReleaseVariables(Release release) {
        return encryptAndNormalize(cloneReleaseVariables(release));
    }

    public Map<String, Variable> initialGlobalVariables() {
        return encryptAndNormalize(cloneGlobalVariables());
    }

    public Map<String, Variable> initialFolderVariables(String folderId) {
        return encryptAndNormalize(cloneFolderVariables(folderId));
    }

    /**
     * The values come from a fresh clone, so they are separate from any earlier
     * initialReleaseVariables result. The map is wrapped read-only when the caller is not
     * authenticated or lacks EDIT_RELEASE on this release; otherwise it is returned as built.
     */
    public Map<String, Object> releaseVariables(Release release) {
        Map<String, Object> releaseVariables = toVariableValues(cloneReleaseVariables(release));
        if (permissionChecker.isNotAuthenticated() ||
            !permissionChecker.hasPermission(XLReleasePermissions.EDIT_RELEASE, release)) {
            releaseVariables = Collections.unmodifiableMap(releaseVariables);
        }
        return releaseVariables;
    }

    public Map<String, Object> globalVariables() {
        Map<String, Object> globalVariables = toVariableValues(cloneGlobalVariables());
        if (permissionChecker.isNotAuthenticated() ||
            !permissionChecker.hasGlobalPermission(XLReleasePermissions.EDIT_GLOBAL_VARIABLES)) {
            globalVariables = Collections.unmodifiableMap(globalVariables);
        }
        return globalVariables;
    }

    /**
     * Besides the permission checks, the map is read-only whenever folderId fails Ids.isFolderId;
     * thanks to short-circuit order, the folder permission check then never runs.
     */
    public Map<String, Object> folderVariables(String folderId) {
        Map<String, Object> folderVariables = toVariableValues(cloneFolderVariables(folderId));
        if (permissionChecker.isNotAuthenticated() ||
            !Ids.isFolderId(folderId) ||
                !permissionChecker.hasPermission(XLReleasePermissions.EDIT_FOLDER_VARIABLES, folderId)) {
            folderVariables = Collections.unmodifiableMap(folderVariables);
        }
        return folderVariables;
    }

    public Changes.VariablesChanges detectReleaseVariablesChanges(Task task, DefaultScriptService.VariablesUpdateHolder variableHolder) {
        final Map<String, Object> releaseVariables = variableHolder.getReleaseVariables();
        final Map<String, Variable> previousReleaseVariables = variableHolder.getInitialReleaseVariables();
        // The processor is bound to the task's release, and processVariablesAndUpdateInContainer
        // yields the created, updated and deleted variables between the script map and the initial
        // map.
        return ScriptVariableProcessorFactory.releaseVariableProcessor(ciIdService, task.getRelease())
            .processVariablesAndUpdateInContainer(releaseVariables, previousReleaseVariables);
    }

    public Changes.VariablesChanges detectGlobalVariablesChanges(Task task, DefaultScriptService.VariablesUpdateHolder variableHolder) {
        final Map<String, Object> globalVariables = variableHolder.getGlobalVariables();
        final Map<String, Variable> previousGlobalVariables = variableHolder.getInitialGlobalVariables();
        // Global variables are loaded again at detection time and handed to the processor as its
        // container, rather than reusing the initial snapshot.
        return ScriptVariableProcessorFactory.globalVariablesProcessor(ciIdService, task, variableService.findGlobalVariablesOrEmpty())
            .processVariablesAndUpdateInContainer(globalVariables, previousGlobalVariables);
    }

    public Changes.VariablesChanges detectFolderVariablesChanges(Task task, DefaultScriptService.VariablesUpdateHolder variableHolder) {
        final Map<String, Object> scriptFolderVariables = variableHolder.getFolderVariables();
        final Map<String, Variable> previousFolderVariables = variableHolder.getInitialFolderVariables();
        // The folder comes from the task's release, and this processor takes the permission
        // checker instead of the id service.
        FolderVariables folderVariables = folderVariableService.getAllFromAncestry(task.getRelease().findFolderId());
        return ScriptVariableProcessorFactory.folderVariablesProcessor(permissionChecker, task, folderVariables)
            .processVariablesAndUpdateInContainer(scriptFolderVariables, previousFolderVariables);
    }

    /**
     * Works on a copy of the release's list: deleted variables are removed, updated ones replace
     * the element indexOf finds for them, and created ones are appended. Example: list [a, b, c],
     * deleted [b], updated [c'] equal to c, created [d] gives [a, c', d]. The release is saved
     * only if something changed.
     */
    public void processReleaseVariablesChanges(Release release, Changes.VariablesChanges releaseVariablesChanges) {
        final List<Variable> updatedList = new ArrayList<>(release.getVariables());
        // Any non-empty update list counts as a change, even when none of its entries is found in
        // the list.
        boolean variablesUpdated = !releaseVariablesChanges.getUpdatedVariables().isEmpty();
        boolean variablesRemoved = updatedList.removeAll(releaseVariablesChanges.getDeletedVariables());

        releaseVariablesChanges.getUpdatedVariables().forEach(updated -> {
            // An updated variable with no match in the list is skipped, not added.
            final int index = updatedList.indexOf(updated);
            if (index >= 0) {
                updatedList.set(index, updated);
            }
        });

        // ArrayList.addAll returns true only when the created list is non-empty.
        boolean variablesAdded = updatedList.addAll(releaseVariablesChanges.getCreatedVariables());

        if (variablesUpdated || variablesAdded || variablesRemoved) {
            variableService.updateReleaseVariables(release, updatedList);
        }
    }

    public void processGlobalVariablesChanges(Changes.VariablesChanges globalVariablesChanges) {
        // Applied in order: deletes by id, then creates, then updates, each through its own
        // service call.
        globalVariablesChanges.getDeletedVariables().forEach(v -> variableService.deleteGlobalVariable(v.getId()));
        globalVariablesChanges.getCreatedVariables().forEach(variableService::addGlobalVariable);
        globalVariablesChanges.getUpdatedVariables().forEach(variableService::updateGlobalVariable);
    }

    public void processFolderVariablesChanges(Changes.VariablesChanges folderVariablesChanges) {
        folderVariablesChanges.getDeletedVariables().forEach((variable) -> folderVariableService.deleteFolderVariable(variable.getId()));
        folderVariablesChanges.getCreatedVariables().forEach((variable) -> folderVariableService.createFolderVariable(variable));
        folderVariablesChanges.getUpdatedVariables().forEach((variable) -> folderVariableService.updateFolderVariable(variable));
    }

    /**
     * A null variable, or a non-password one, is never external; the cast is reached only after
     * isPassword is true.
     */
    private boolean isExternalValueVariable(Variable variable) {
        return variable != null &&
               variable.isPassword() &&
               ((PasswordStringVariable)variable).getExternalVariableValue() != null;
    }

    /**
     * Removes entries in place from the given map; a null or empty map is left as is.
     */
    private void removeExternalValueVariables(Map<String, Variable> variables) {
        if (variables != null && !variables.isEmpty()) {
            variables.entrySet().removeIf(entry ->
                isExternalValueVariable(entry.getValue())
            );
        }
    }

    private Map<String, Variable> cloneGlobalVariables() {
        Map<String, Variable> previousGlobalVariables = variableService.findGlobalVariablesOrEmpty().getVariablesByKeys();
        // Filtering runs before cloning, so external-value variables are never cloned and never
        // reach scripts.
        removeExternalValueVariables(previousGlobalVariables);
        cloneVariableValue(previousGlobalVariables);
        return previousGlobalVariables;
    }

    private Map<String, Variable> cloneFolderVariables(String folderId) {
        FolderVariables folderVariables = folderVariableService.getAllFromAncestry(folderId);
        Map<String, Variable> previousFolderVariables = folderVariables.getVariablesByKeys();
        removeExternalValueVariables(previousFolderVariables);
        cloneVariableValue(previousFolderVariables);
        return previousFolderVariables;
    }

    private Map<String, Variable> cloneReleaseVariables(Release release) {
        final Map<String, Variable> previousReleaseVariables = release.getVariablesByKeys();
        removeExternalValueVariables(previousReleaseVariables);
        cloneVariableValue(previousReleaseVariables);
        return previousReleaseVariables;
    }

    /**
     * Tokens are erased on the clones, which then carry none. Scripts work on copies and cannot
     * mutate the domain objects directly.
     */
    private void cloneVariableValue(Map<String, Variable> variablesMap) {
        variablesMap.entrySet().forEach(entry -> {
            // Entry.setValue swaps the clone into the map in place, so the map must support entry
            // updates; tokens are erased only after the swap.
            entry.setValue(CiCloneHelper.cloneCi(entry.getValue()));
            CiHelper.eraseTokens(entry.getValue());
        });
    }

    /**
     * Encryption runs before normalization, so an empty value filled in by normalizeEmptyValues is
     * never encrypted. The Variables are changed in place and collected into a new map under the
     * same keys.
     */
    private Map<String, Variable> encryptAndNormalize(Map<String, Variable> variables) {
        return variables.entrySet().stream()
                .map(this::encryptPasswords)
                .map(this::normalizeEmptyValues)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * The password guard skips values that are already encrypted, so passing maps that have been
     * through encryptAndNormalize before does not encrypt them twice. Password values come out as
     * ciphertext.
     */
    public Map<String, Object> toVariableValues(Map<String, Variable> variables) {
        return encryptAndNormalize(variables).entrySet().stream().collect(Collectors.toMap(
                Map.Entry::getKey,
                entry -> entry.getValue().getValue()));
    }

    // encrypt all passwords
    private Map.Entry<String, Variable> encryptPasswords(Map.Entry<String, Variable> entry) {
        entry.setValue(encryptPassword(entry.getValue()) );
        return entry;
    }

    private Map.Entry<String, Variable> normalizeEmptyValues(Map.Entry<String, Variable> entry) {

        Variable v = entry.getValue();
        // A null value becomes the variable's empty value; a non-null value is set back unchanged.
        v.setUntypedValue(Optional.ofNullable(v.getValue()).orElse(v.getEmptyValue()));

        return entry;
    }

    private Variable encryptPassword(Variable variable) {
        // Only non-empty password values not yet encrypted are encrypted, which makes repeated
        // calls harmless.
        if (variable.isPassword() && !variable.isValueEmpty() && !passwordEncrypter.isEncrypted(variable.getValueAsString())) {
            variable.setUntypedValue(passwordEncrypter.encrypt(variable.getValueAsString()));
        }
        return variable;
    }

}
