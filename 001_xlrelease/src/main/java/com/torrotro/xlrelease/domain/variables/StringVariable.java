/*
 * Variable whose value is a string. setUntypedValue stores toString of any object, so 42 becomes
 * "42", and null stays null. Its empty value is "".
 */
package com.torrotro.xlrelease.domain.variables;

import com.torrotro.deployit.plugin.api.udm.Property;

public class StringVariable extends Variable {

    @Property
    private String value;

    @Override
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public void setUntypedValue(Object value) {
        this.value = value == null ? null : value.toString();
    }

    @Override
    public Object getEmptyValue() {
        return "";
    }
}
