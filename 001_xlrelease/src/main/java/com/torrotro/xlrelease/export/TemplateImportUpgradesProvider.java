package com.torrotro.xlrelease.export;

import com.torrotro.xlrelease.upgrade.ImportUpgrade;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;

/**
 * The import upgrades known to the server: every ImportUpgrade bean, none when no plugin brings one.
 */
@Component
public class TemplateImportUpgradesProvider {

    private final ObjectProvider<ImportUpgrade> upgrades;

    public TemplateImportUpgradesProvider(ObjectProvider<ImportUpgrade> upgrades) {
        this.upgrades = upgrades;
    }

    public List<ImportUpgrade> getUpgrades() {
        return upgrades.orderedStream().collect(Collectors.toList());
    }
}
