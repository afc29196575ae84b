package com.torrotro.xlrelease.domain.variables;

import com.torrotro.deployit.plugin.api.udm.Property;

/**
 * A string variable whose value is kept encrypted; its value may instead live in an external store, named here.
 */
public class PasswordStringVariable extends StringVariable {

    @Property
    private String externalVariableValue;

    @Override
    public boolean isPassword() {
        return true;
    }

    public Object getExternalVariableValue() {
        return externalVariableValue;
    }
}
