// Stand-in for the platform's repository version service: the repository is always at the running version.
package com.torrotro.xlplatform.upgrade;

import com.torrotro.deployit.plumbing.CurrentVersion;
import com.torrotro.deployit.server.api.upgrade.Version;

import org.springframework.stereotype.Component;

@Component
public class RepositoryVersionService {

    public Version readVersionOfComponent(String component) {
        return Version.valueOf(component, CurrentVersion.get());
    }
}
