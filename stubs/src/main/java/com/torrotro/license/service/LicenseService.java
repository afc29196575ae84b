// Stand-in for the platform's licence service: there is no licence key, so the licence grants no user logins.
package com.torrotro.license.service;

import com.torrotro.license.License;
import com.torrotro.license.LicenseProperty;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class LicenseService {

    private final License license = new License(Map.of(LicenseProperty.MAX_NUMBER_OF_USERS, "0"));

    public License getLicense() {
        return license;
    }
}
