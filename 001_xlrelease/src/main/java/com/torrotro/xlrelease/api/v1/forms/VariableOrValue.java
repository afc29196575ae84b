package com.torrotro.xlrelease.api.v1.forms;

/**
 * What takes the place of a variable that is replaced: another variable, written "${key}", or a value.
 */
public class VariableOrValue {
    private String variable;
    private Object value;

    public String getVariable() {
        return variable;
    }

    public void setVariable(String variable) {
        this.variable = variable;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
