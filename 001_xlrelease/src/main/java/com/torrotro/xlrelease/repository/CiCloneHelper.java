/*
 * Deep-copies any value through the shared JSON mapping of CiJson.
 */
package com.torrotro.xlrelease.repository;

import com.torrotro.xlrelease.json.CiJson;

public class CiCloneHelper {

    public static <T> T cloneCi(T ci) {
        return CiJson.copy(ci);
    }
}
