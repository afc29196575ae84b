/*
 * Spring component that turns a Dashboard extension into a DashboardView and reports
 * Dashboard.class as the extension type it handles.
 */
package com.torrotro.xlrelease.views.converters;

import com.torrotro.xlrelease.domain.Dashboard;
import com.torrotro.xlrelease.views.DashboardView;

import org.springframework.stereotype.Component;

@Component
public class DashboardViewConverter implements ReleaseExtensionViewConverter<Dashboard, DashboardView> {

    @Override
    public DashboardView toView(Dashboard releaseExtension) {
        return new DashboardView(releaseExtension);
    }

    @Override
    public Class<? extends Dashboard> getReleaseExtensionClass() {
        return Dashboard.class;
    }
}
