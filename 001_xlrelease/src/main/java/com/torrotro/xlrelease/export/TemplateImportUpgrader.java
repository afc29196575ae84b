/*
 * Brings an imported release JSON up to the running data model in two stages. First it patches in
 * place the parts whose types are not registered: custom script tasks become manual tasks,
 * dashboards fall back to a release dashboard, and tiles are dropped. Then it applies each import
 * upgrade newer than the package's version, in ascending version order. Every change is reported
 * as a warning string collected into the returned UpgradeResult, and because the JSON is mutated
 * in place the caller's object ends up upgraded.
 */
package com.torrotro.xlrelease.export;

import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Lists;
import com.torrotro.deployit.server.api.upgrade.Version;
import com.torrotro.xlplatform.upgrade.RepositoryVersionService;
import com.torrotro.xlrelease.json.JsonKeys;
import com.torrotro.xlrelease.upgrade.ImportUpgrade;
import com.torrotro.xlrelease.upgrade.UpgradeResult;

import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.collect.Lists.newArrayList;
import static com.torrotro.xlrelease.export.TemplateJsonHelper.flagTask;
import static com.torrotro.xlrelease.export.TemplateJsonHelper.getDashboardsFromRelease;
import static com.torrotro.xlrelease.export.TemplateJsonHelper.isCustomScriptTask;
import static com.torrotro.xlrelease.export.TemplateJsonHelper.resetToManualTask;
import static com.torrotro.xlrelease.export.TemplateJsonHelper.typeNotFound;
import static java.lang.String.format;

@Service
public class TemplateImportUpgrader {

	private TemplateImportUpgradesProvider templateImportUpgradesProvider;

	private RepositoryVersionService repositoryVersionService;

	@Autowired
	public TemplateImportUpgrader(TemplateImportUpgradesProvider templateImportUpgradesProvider,
			RepositoryVersionService repositoryVersionService) {
		this.templateImportUpgradesProvider = templateImportUpgradesProvider;
		this.repositoryVersionService = repositoryVersionService;
	}

	/**
	 * Unknown-type cleanup runs before any version check, so even a same-version import loses
	 * tasks, dashboards and tiles whose plugins are missing. A JSONException from any step is
	 * rethrown wrapped in an unchecked RuntimeException.
	 */
	public UpgradeResult upgrade(JSONObject release, String packageVersionId) {
		try {
			List<String> warnings = Lists.newArrayList();

			resetUnknownTasks(release, warnings);
			resetUnknownDashboards(release, warnings);

			Version currentVersion = repositoryVersionService.readVersionOfComponent("xl-release");
			Version packageVersion = getVersion(packageVersionId);
			// Equal versions skip upgrades entirely; otherwise a package from a newer data model
			// than the server fails with IllegalArgumentException from checkArgument before any
			// upgrade runs.
			if (!currentVersion.equals(packageVersion)) {
				checkArgument(packageVersion.compareTo(currentVersion) <= 0,
						format("The package was exported from a later data model version '%s' and cannot be imported on '%s'", packageVersionId,
								currentVersion.getVersion()));

				// The provider's upgrades are copied into a new list so that sorting does not
				// reorder the provider's own collection.
				List<ImportUpgrade> upgrades = newArrayList(templateImportUpgradesProvider.getUpgrades());
				sortUpgrades(upgrades);
				// Only upgrades strictly newer than the package apply, lowest first: for package
				// 7.0.0 and upgrades at 6.5.0, 7.0.0 and 7.1.0, just 7.1.0 runs, since 7.0.0
				// compares equal and is not greater.
				for (ImportUpgrade upgrade : upgrades) {
					if (upgrade.getUpgradeVersion().compareTo(packageVersion) > 0) {
						warnings.addAll(upgrade.performUpgrade(release).getWarnings());
					}
				}
			}
			return new UpgradeResult(true, warnings);
		} catch (JSONException jse) {
			throw new RuntimeException(jse);
		}
	}

	private Version getVersion(String packageVersionId) {
		return Version.valueOf("xl-release", packageVersionId);
	}

	/**
	 * Only custom script tasks are checked, and their plugin type lives in the nested pythonScript
	 * object. When that type is unregistered, the task is stripped to a manual task, flagged, and
	 * reported together with the title of the phase that holds it.
	 */
	private void resetUnknownTasks(JSONObject release, List<String> warnings) throws JSONException {
		List<JSONObject> tasksFromRelease = TemplateJsonHelper.getTasksFromRelease(release);

		for (JSONObject task : tasksFromRelease) {
			if (isCustomScriptTask(task)) {
				JSONObject pythonScript = task.getJSONObject("pythonScript");
				if (typeNotFound(pythonScript)) {
					resetToManualTask(task);
					JSONObject phase = TemplateJsonHelper.getPhase(task, release);
					String warningMessage = format(
							"Task '%s' in Phase '%s' has been replaced by a manual task. The task of type '%s' could not be found because of a missing plugin.",
							task.getString("title"), phase.get("title"), pythonScript.getString("type"));
					flagTask(task, warningMessage);
					warnings.add(warningMessage);
				}
			}
		}
	}

	/**
	 * A dashboard of unknown type keeps its fields but has its type rewritten. Tile pruning then
	 * runs on every dashboard, whether or not its own type was known.
	 */
	private void resetUnknownDashboards(JSONObject release, List<String> warnings) throws JSONException {
		List<JSONObject> dashboardsFromRelease = getDashboardsFromRelease(release);

		for (JSONObject dashboard : dashboardsFromRelease) {
			if (typeNotFound(dashboard)) {
				String warningMessage = format(
						"Dashboard '%s' has been replaced by a release dashboard. The dashboard of type '%s' could not be found because of a missing plugin.",
						dashboard.getString("title"), dashboard.getString("type"));
				warnings.add(warningMessage);
				dashboard.put("type", "xlrelease.Dashboard");
			}
			removeUnknownTiles(dashboard, warnings);

		}
	}

	/**
	 * Unknown tiles are gathered first and removed only after the loop, so the indices the loop
	 * walks stay valid while it runs.
	 */
	private void removeUnknownTiles(JSONObject dashboard, List<String> warnings) throws JSONException {
		if (!dashboard.has(JsonKeys.tiles())) {
			return;
		}
		JSONArray tiles = dashboard.getJSONArray(JsonKeys.tiles());
		List<JSONObject> tilesToRemove = newArrayList();

		for (int i = 0; i < tiles.length(); i++) {
			JSONObject tile = tiles.getJSONObject(i);
			if (typeNotFound(tile)) {
				tilesToRemove.add(tile);
				String warningMessage = format("Tile '%s' has been removed. The tile of type '%s' could not be found because of a missing plugin.",
						tile.getString("title"), tile.getString("type"));
				warnings.add(warningMessage);
			}
		}

		tilesToRemove.forEach(tiles::remove);
	}

	/**
	 * Sorts ascending by upgrade version so that the loop in upgrade applies older migrations
	 * first.
	 */
	private void sortUpgrades(List<ImportUpgrade> upgrades) {
		upgrades.sort((o1, o2) -> ComparisonChain.start().compare(o1.getUpgradeVersion(), o2.getUpgradeVersion()).result());
	}

}
