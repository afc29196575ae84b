// Test fixture for the platform stand-in's type registry: a concrete configuration item type with several property kinds.
package com.torrotro.stubtest;

import com.torrotro.deployit.plugin.api.udm.Property;

import java.util.List;
import java.util.Set;

public class Greeting extends BaseGreeting {

    @Property
    private int count;

    @Property(password = true)
    private String secret;

    @Property
    private List<String> tags;

    @Property
    private Set<Greeting> related;

    private String notAProperty;
}
