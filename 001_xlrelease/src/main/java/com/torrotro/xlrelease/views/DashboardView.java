/*
 * Views a dashboard extension: id, type and title come from ReleaseExtensionView, and grid size
 * and tiles from the Dashboard itself.
 */
package com.torrotro.xlrelease.views;

import com.torrotro.xlrelease.domain.Dashboard;
import com.torrotro.xlrelease.domain.Tile;

import java.util.List;

public class DashboardView extends ReleaseExtensionView {
    private final int rows;
    private final int columns;
    private final List<Tile> tiles;

    public DashboardView(Dashboard dashboard) {
        // Runs first and calls getType().toString(), so a dashboard with a null type throws here,
        // before rows, columns or tiles are read.
        super(dashboard);
        this.rows = dashboard.getRows();
        this.columns = dashboard.getColumns();
        this.tiles = dashboard.getTiles();
    }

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
