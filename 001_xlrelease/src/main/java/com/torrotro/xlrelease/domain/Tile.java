/*
 * Holds a tile's title and its row and column as stored properties; only the title has an accessor
 * here.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

/**
 * A dashboard tile; plugin tile types extend xlrelease.Tile.
 */
public class Tile extends BaseConfigurationItem {

    @Property
    private String title;

    @Property
    private int row;

    @Property
    private int col;

    public String getTitle() {
        return title;
    }
}
