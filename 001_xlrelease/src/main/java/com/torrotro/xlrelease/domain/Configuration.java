package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

/**
 * Shared configuration (a server, credentials...) that custom tasks refer to; plugin types extend
 * xlrelease.Configuration in synthetic.xml.
 */
public class Configuration extends BaseConfigurationItem {

    @Property
    private String title;

    public String getTitle() {
        return title;
    }
}
