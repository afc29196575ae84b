/*
 * Spring profile names; XlrWebApplicationInitializer activates the cluster, default and
 * authentication ones from boot configuration.
 */
package com.torrotro.xlrelease.spring.configuration;

public class XlrProfiles {
    public static final String DEFAULT = "default";
    public static final String DEFAULT_AUTH = "defaultAuth";
    public static final String OIDC_AUTH = "oidcAuth";
    public static final String CLUSTER = "cluster";
    public static final String INTEGRATION_TEST = "integrationTest";

}
