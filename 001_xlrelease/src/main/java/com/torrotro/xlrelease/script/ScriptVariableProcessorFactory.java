package com.torrotro.xlrelease.script;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xlrelease.domain.Changes;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.variables.FolderVariables;
import com.torrotro.xlrelease.domain.variables.GlobalVariables;
import com.torrotro.xlrelease.domain.variables.StringVariable;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.repository.CiCloneHelper;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.XLReleasePermissions;
import com.torrotro.xlrelease.service.CiIdService;
import com.torrotro.xlrelease.service.FolderVariableService;
import com.torrotro.xlrelease.service.VariableService;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;


/**
 * Turns the variable map a script ended with into changes of the variables of a release, of the folders of a
 * task's release or of the server.
 */
public class ScriptVariableProcessorFactory {
    private static final Logger logger = LoggerFactory.getLogger(ScriptVariableProcessorFactory.class);

    private static final Type STRING_VARIABLE = Type.valueOf(StringVariable.class);

    public static ScriptVariableProcessor releaseVariableProcessor(CiIdService ciIdService, Release release) {
        return new ScriptVariableProcessor(release.getVariablesByKeys(),
                key -> newVariable(key, ciIdService.getUniqueId(STRING_VARIABLE, release.getId())));
    }

    public static ScriptVariableProcessor globalVariablesProcessor(CiIdService ciIdService, Task task, GlobalVariables globalVariables) {
        return new ScriptVariableProcessor(globalVariables.getVariablesByKeys(), key -> hasPrefix(task, key, VariableService.GLOBAL_PREFIX)
                ? newVariable(key, ciIdService.getUniqueId(STRING_VARIABLE, VariableService.GLOBAL_VARIABLES_ROOT))
                : null);
    }

    /**
     * New folder variables go to the folder of the task's release, for users who may edit its variables.
     */
    public static ScriptVariableProcessor folderVariablesProcessor(PermissionChecker permissionChecker, Task task, FolderVariables folderVariables) {
        String folderId = task.getRelease().findFolderId();
        return new ScriptVariableProcessor(folderVariables.getVariablesByKeys(), key -> {
            if (!hasPrefix(task, key, FolderVariableService.FOLDER_PREFIX) || !Ids.isFolderId(folderId)
                    || !permissionChecker.hasPermission(XLReleasePermissions.EDIT_FOLDER_VARIABLES, folderId)) {
                return null;
            }
            // FolderVariableService gives it its final id in the folder this id names.
            return newVariable(key, folderId + Ids.SEPARATOR + "Variable" + UUID.randomUUID().toString().replace("-", ""));
        });
    }

    /**
     * The script has ended when its variables are read, so a key it may not create is only reported in the log.
     */
    private static boolean hasPrefix(Task task, String key, String prefix) {
        if (!key.startsWith(prefix)) {
            logger.warn("Variable '{}' set by the script of task '{}' is not created: its key must start with '{}'", key, task.getId(), prefix);
            return false;
        }
        return true;
    }

    private static Variable newVariable(String key, String id) {
        StringVariable variable = new StringVariable();
        variable.setId(id);
        variable.setKey(key);
        variable.setRequiresValue(false);
        variable.setShowOnReleaseStart(false);
        return variable;
    }

    public static class ScriptVariableProcessor {
        private final Map<String, Variable> container;
        private final Function<String, Variable> creator;

        /**
         * @param container the variables as they are now, by key
         * @param creator a new variable for a key, or null when it may not be created
         */
        ScriptVariableProcessor(Map<String, Variable> container, Function<String, Variable> creator) {
            this.container = container;
            this.creator = creator;
        }

        /**
         * Compares the values a script left with the variables it started with: a changed value gives an updated
         * copy of the variable as it is now (passwords encrypted), a key the script removed deletes the variable and
         * a new key creates one. Password values are compared decrypted, since a script may see them either way.
         */
        public Changes.VariablesChanges processVariablesAndUpdateInContainer(Map<String, Object> scriptValues, Map<String, Variable> previous) {
            Changes.VariablesChanges changes = new Changes.VariablesChanges();
            previous.forEach((key, before) -> {
                Variable current = container.get(key);
                if (current == null) {
                    return;
                }
                if (!scriptValues.containsKey(key)) {
                    changes.getDeletedVariables().add(current);
                } else if (isChanged(before, scriptValues.get(key))) {
                    changes.getUpdatedVariables().add(withValue(current, scriptValues.get(key)));
                }
            });
            scriptValues.forEach((key, value) -> {
                if (!previous.containsKey(key) && !container.containsKey(key)) {
                    Variable created = creator.apply(key);
                    if (created != null) {
                        created.setUntypedValue(value);
                        changes.getCreatedVariables().add(created);
                    }
                }
            });
            return changes;
        }

        private static boolean isChanged(Variable before, Object value) {
            Variable after = CiCloneHelper.cloneCi(before);
            after.setUntypedValue(value);
            if (before.isPassword()) {
                PasswordEncrypter encrypter = PasswordEncrypter.getInstance();
                return !Objects.equals(encrypter.ensureDecrypted(valueAsString(after)), encrypter.ensureDecrypted(valueAsString(before)));
            }
            return !Objects.equals(valueOrEmpty(after), valueOrEmpty(before));
        }

        private static Variable withValue(Variable variable, Object value) {
            Variable updated = CiCloneHelper.cloneCi(variable);
            updated.setUntypedValue(value);
            PasswordEncrypter encrypter = PasswordEncrypter.getInstance();
            if (updated.isPassword() && !updated.isValueEmpty() && !encrypter.isEncrypted(updated.getValueAsString())) {
                updated.setUntypedValue(encrypter.encrypt(updated.getValueAsString()));
            }
            return updated;
        }

        private static Object valueOrEmpty(Variable variable) {
            return variable.getValue() != null ? variable.getValue() : variable.getEmptyValue();
        }

        private static String valueAsString(Variable variable) {
            return Objects.toString(valueOrEmpty(variable), null);
        }
    }
}
