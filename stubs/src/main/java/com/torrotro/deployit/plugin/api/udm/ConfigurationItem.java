// Stand-in for the platform's configuration item contract: an id, a registered type and properties by name.
package com.torrotro.deployit.plugin.api.udm;

import com.torrotro.deployit.plugin.api.reflect.Type;

public interface ConfigurationItem {

    String getId();

    void setId(String id);

    Type getType();

    void setType(Type type);

    <T> T getProperty(String name);

    void setProperty(String name, Object value);

    boolean hasProperty(String name);
}
