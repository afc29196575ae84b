/*
 * Wraps the list of server-wide variables; the no-argument constructor starts it empty, and
 * getVariables returns the held list itself.
 */
package com.torrotro.xlrelease.domain.variables;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The server-wide variables, with keys like "global.name".
 */
public class GlobalVariables {
    private final List<Variable> variables;

    public GlobalVariables(List<Variable> variables) {
        this.variables = variables;
    }

    public GlobalVariables() {
        this(new ArrayList<>());
    }

    public List<Variable> getVariables() {
        return variables;
    }

    /**
     * Builds a new map in list order. A repeated key keeps its first position but takes the later
     * variable: for keys a, b, a the map holds the second a, then b.
     */
    public Map<String, Variable> getVariablesByKeys() {
        Map<String, Variable> byKeys = new LinkedHashMap<>();
        variables.forEach(variable -> byKeys.put(variable.getKey(), variable));
        return byKeys;
    }
}
