/*
 * Global variables are held in memory as JSON trees keyed by variable id and turned back into
 * Variable objects on every read. Release variables are only set on the release object passed in.
 * Adding checks the key before an id is assigned. Updating and deleting go by id and throw
 * NotFoundException for an id that is not stored.
 */
package com.torrotro.xlrelease.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.variables.GlobalVariables;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.json.CiJson;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

import static com.google.common.base.Preconditions.checkArgument;

/**
 * Release variables, and the global variables (keys "global.name") that every release sees.
 */
@Service
public class VariableService {

    public static final String GLOBAL_VARIABLES_ROOT = "Configuration/variables/global";
    public static final String GLOBAL_PREFIX = "global.";

    private final CiIdService ciIdService;
    /**
     * Keyed by the id from CiIdService, not by the variable key, so addGlobalVariable checks that
     * keys are unique itself.
     */
    private final Map<String, JsonNode> globalVariables = new ConcurrentHashMap<>();

    public VariableService(CiIdService ciIdService) {
        this.ciIdService = ciIdService;
    }

    /**
     * Rebuilds the Variable objects from the stored trees on each call; with nothing stored, the
     * list is empty.
     */
    public GlobalVariables findGlobalVariablesOrEmpty() {
        return new GlobalVariables(globalVariables.values().stream()
                .map(node -> CiJson.fromTree(node, Variable.class))
                .collect(Collectors.toList()));
    }

    /**
     * Replaces the variables of the release it is given; the caller stores the release.
     */
    public void updateReleaseVariables(Release release, List<Variable> variables) {
        release.setVariables(variables);
    }

    public Variable addGlobalVariable(Variable variable) {
        checkArgument(variable.getKey() != null && variable.getKey().startsWith(GLOBAL_PREFIX), "Global variable keys start with '%s'", GLOBAL_PREFIX);
        // Scans every stored variable, rebuilt from its tree; a duplicate key fails here with
        // IllegalArgumentException, before any id is assigned.
        checkArgument(findGlobalVariablesOrEmpty().getVariablesByKeys().get(variable.getKey()) == null, "A global variable '%s' already exists", variable.getKey());
        // Set only once both checks pass, so a rejected variable keeps the id it came with.
        variable.setId(ciIdService.getUniqueId(Type.valueOf(Variable.class), GLOBAL_VARIABLES_ROOT));
        globalVariables.put(variable.getId(), CiJson.toTree(variable));
        return variable;
    }

    public Variable updateGlobalVariable(Variable variable) {
        if (!globalVariables.containsKey(variable.getId())) {
            throw new NotFoundException("Global variable '%s' not found", variable.getId());
        }
        globalVariables.put(variable.getId(), CiJson.toTree(variable));
        return variable;
    }

    public void deleteGlobalVariable(String variableId) {
        // remove returns null when the id was not stored, which is turned into NotFoundException.
        if (globalVariables.remove(variableId) == null) {
            throw new NotFoundException("Global variable '%s' not found", variableId);
        }
    }
}
