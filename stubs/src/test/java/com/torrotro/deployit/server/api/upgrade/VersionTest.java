// Tests of the platform stand-in's component version: numeric ordering and qualifier-blind equality.
package com.torrotro.deployit.server.api.upgrade;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VersionTest {

    @Test
    void comparesNumericallyAndIgnoresQualifiers() {
        assertTrue(version("9.10.0").compareTo(version("9.9.1")) > 0);
        assertTrue(version("1.2").compareTo(version("1.2.1")) < 0);
        assertEquals(version("9.0"), version("9.0.0-SNAPSHOT"));
        assertEquals(version("9.0").hashCode(), version("9.0.0-SNAPSHOT").hashCode());
        assertNotEquals(Version.valueOf("other", "9.0"), version("9.0"));
    }

    private static Version version(String version) {
        return Version.valueOf("xl-release", version);
    }
}
