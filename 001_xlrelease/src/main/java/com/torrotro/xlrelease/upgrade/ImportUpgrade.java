package com.torrotro.xlrelease.upgrade;

import com.torrotro.deployit.server.api.upgrade.Version;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Brings the JSON of a template exported before the given version to the data model of that version; a Spring bean
 * of this type is run on every import of an older package.
 */
public interface ImportUpgrade {

    Version getUpgradeVersion();

    /**
     * Changes the template JSON in place.
     */
    UpgradeResult performUpgrade(JSONObject release) throws JSONException;
}
