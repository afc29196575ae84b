package com.torrotro.xlrelease.domain.variables;

import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

/**
 * Says where a variable's possible values come from; held by the variable.
 */
public abstract class ValueProviderConfiguration extends BaseConfigurationItem {

    private Variable variable;

    public Variable getVariable() {
        return variable;
    }

    void setVariable(Variable variable) {
        this.variable = variable;
    }
}
