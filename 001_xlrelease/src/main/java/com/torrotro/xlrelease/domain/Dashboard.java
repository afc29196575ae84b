/*
 * Release extension for a dashboard: a grid that is 2 rows by 3 columns unless set otherwise, and
 * the tiles it contains. The getters return the live tile list.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Property;

import java.util.ArrayList;
import java.util.List;

public class Dashboard extends ReleaseExtension {

    @Property(defaultValue = "2")
    private int rows = 2;

    @Property(defaultValue = "3")
    private int columns = 3;

    @Property(asContainment = true)
    private List<Tile> tiles = new ArrayList<>();

    public int getRows() {
        return rows;
    }

    public int getColumns() {
        return columns;
    }

    public List<Tile> getTiles() {
        return tiles;
    }
}
