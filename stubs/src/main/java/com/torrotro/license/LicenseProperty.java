// Stand-in for the platform's licence properties: the limits a licence can set.
package com.torrotro.license;

public enum LicenseProperty {
    MAX_NUMBER_OF_USERS
}
