/*
 * Keeps folder variables in memory as JSON trees, in a map keyed by variable id, where the
 * variable's folder is the parent of its id. Creating checks the key prefix and the folder,
 * assigns a fresh id under that folder and stores the tree. Updating and deleting need the id to
 * be stored already and throw NotFoundException otherwise. Reading walks from a folder up through
 * its parent folders and turns the stored trees back into Variable objects.
 */
package com.torrotro.xlrelease.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.variables.FolderVariables;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.json.CiJson;
import com.torrotro.xlrelease.repository.Ids;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

import static com.google.common.base.Preconditions.checkArgument;

/**
 * Variables of folders (keys "folder.name"), stored under the folder's id.
 */
@Service
public class FolderVariableService {

    public static final String FOLDER_PREFIX = "folder.";

    private final CiIdService ciIdService;
    /**
     * A ConcurrentHashMap, so several threads may read and write it at once. Variables are held as
     * JSON trees rather than as the objects passed in.
     */
    private final Map<String, JsonNode> folderVariables = new ConcurrentHashMap<>();

    public FolderVariableService(CiIdService ciIdService) {
        this.ciIdService = ciIdService;
    }

    /**
     * The variables of the folder and of the folders above it; a nearer folder's variable hides one above it.
     */
    public FolderVariables getAllFromAncestry(String folderId) {
        Map<String, Variable> byKey = new LinkedHashMap<>();
        // The walk stops at the first id that is null or not a folder id, so it ends above the top
        // folder.
        for (String ancestor = folderId; ancestor != null && Ids.isFolderId(ancestor); ancestor = Ids.getParentId(ancestor)) {
            String parentId = ancestor;
            // Every stored variable is scanned once per ancestor, and a variable belongs to the
            // ancestor when the parent of its stored id equals it. putIfAbsent keeps the first
            // variable found for a key; the walk starts at the folder itself, so its own variable
            // hides one with the same key further up.
            folderVariables.values().stream()
                    .filter(node -> parentId.equals(Ids.getParentId(node.path("id").asText())))
                    .map(node -> CiJson.fromTree(node, Variable.class))
                    .forEach(variable -> byKey.putIfAbsent(variable.getKey(), variable));
        }
        return new FolderVariables(new ArrayList<>(byKey.values()));
    }

    /**
     * The variable is created in the folder its id names, or, without an id, in the folder it is given for.
     */
    public Variable createFolderVariable(Variable variable) {
        checkArgument(variable.getKey() != null && variable.getKey().startsWith(FOLDER_PREFIX), "Folder variable keys start with '%s'", FOLDER_PREFIX);
        String folderId = Ids.getParentId(variable.getId());
        checkArgument(Ids.isFolderId(folderId), "'%s' is not in a folder", variable.getId());
        // Any id the variable came with is replaced by a new unique id in the same folder.
        variable.setId(ciIdService.getUniqueId(Type.valueOf(Variable.class), folderId));
        folderVariables.put(variable.getId(), CiJson.toTree(variable));
        return variable;
    }

    public Variable updateFolderVariable(Variable variable) {
        if (!folderVariables.containsKey(variable.getId())) {
            throw new NotFoundException("Folder variable '%s' not found", variable.getId());
        }
        // Replaces the whole stored tree under the same id.
        folderVariables.put(variable.getId(), CiJson.toTree(variable));
        return variable;
    }

    public void deleteFolderVariable(String variableId) {
        if (folderVariables.remove(variableId) == null) {
            throw new NotFoundException("Folder variable '%s' not found", variableId);
        }
    }
}
