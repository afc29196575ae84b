// Stand-in for the platform's licence: the values of its licence properties.
package com.torrotro.license;

import java.util.HashMap;
import java.util.Map;

public class License {

    private final Map<LicenseProperty, String> values;

    public License(Map<LicenseProperty, String> values) {
        this.values = new HashMap<>(values);
    }

    public String getStringValue(LicenseProperty property) {
        return values.get(property);
    }
}
