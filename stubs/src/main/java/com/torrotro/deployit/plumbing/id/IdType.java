// Stand-in for the platform's id forms: turns a repository id into the id used in UI links.
package com.torrotro.deployit.plumbing.id;

public enum IdType {
    DOMAIN;

    private static final String ROOT = "Applications/";

    public String convertToViewId(String id) {
        String withoutRoot = id.startsWith(ROOT) ? id.substring(ROOT.length()) : id;
        return withoutRoot.replace('/', '-');
    }
}
