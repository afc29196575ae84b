package com.torrotro.xlrelease.domain.variables;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The variables of a folder and the folders above it; a nearer folder's variable hides one with the same key above.
 */
public class FolderVariables {
    private final List<Variable> variables;

    public FolderVariables(List<Variable> variables) {
        this.variables = variables;
    }

    public FolderVariables() {
        this(new ArrayList<>());
    }

    public List<Variable> getVariables() {
        return variables;
    }

    public Map<String, Variable> getVariablesByKeys() {
        Map<String, Variable> byKeys = new LinkedHashMap<>();
        variables.forEach(variable -> byKeys.put(variable.getKey(), variable));
        return byKeys;
    }
}
