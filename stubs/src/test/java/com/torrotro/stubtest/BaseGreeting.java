// Test fixture for the platform stand-in's type registry: an abstract configuration item type with one property.
package com.torrotro.stubtest;

import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

public abstract class BaseGreeting extends BaseConfigurationItem {

    @Property(category = "input")
    private String message;
}
