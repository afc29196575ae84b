package com.torrotro.xlrelease.domain.variables.reference;

import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.repository.CiProperty;

/**
 * A property of a release whose value comes from a variable through the release's variable mapping.
 */
public class VariableMappingUsagePoint {
    private final Release release;
    private final String propertyName;
    private final CiProperty ciProperty;

    public VariableMappingUsagePoint(Release release, String propertyName, CiProperty ciProperty) {
        this.release = release;
        this.propertyName = propertyName;
        this.ciProperty = ciProperty;
    }

    public Release getRelease() {
        return release;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public CiProperty getCiProperty() {
        return ciProperty;
    }
}
