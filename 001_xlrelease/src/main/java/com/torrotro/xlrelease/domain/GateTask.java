package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Property;

import java.util.ArrayList;
import java.util.List;

/**
 * Waits until the releases, phases or tasks it depends on are done; it fails when a release it depends on aborts.
 */
public class GateTask extends Task {

    @Property(asContainment = true)
    private List<Dependency> dependencies = new ArrayList<>();

    public List<Dependency> getDependencies() {
        return dependencies;
    }
}
