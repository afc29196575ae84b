/*
 * Tests UserProfileService on the shared test server. It covers saving, finding, searching and
 * deleting a profile along with the events published, format validation, and login revocation
 * against a licence limit. It also covers filling profiles from the LDAP directory and from script
 * sign-ins. Each instance uses a nanoTime-suffixed name, so events of other tests add nothing
 * here. The letter recorded for a matching event is the first one left in its class's simple name
 * once "UserProfile" is removed.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.license.License;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.UserProfile;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.security.authentication.AuthenticationService;

import java.util.Map;

import com.unboundid.ldap.sdk.Modification;
import org.junit.jupiter.api.Test;

import static com.torrotro.license.LicenseProperty.MAX_NUMBER_OF_USERS;
import static com.torrotro.xlrelease.TestServer.bean;
import static com.torrotro.xlrelease.security.authentication.LdapAuthenticationProviderTest.ldapUsers;
import static com.unboundid.ldap.sdk.ModificationType.REPLACE;
import static org.junit.jupiter.api.Assertions.*;

class UserProfileServiceTest {

    private final UserProfileService profiles = bean(UserProfileService.class);
    private final String name = "dora" + System.nanoTime();
    private final StringBuilder events = new StringBuilder();

    {
        bean(XLReleaseEventBus.class).subscribe(Object.class,
                event -> events.append(event.toString().contains(name) ? event.getClass().getSimpleName().replace("UserProfile", "").charAt(0) : ""));
    }

    @Test
    void profilesAreSavedFoundSearchedAndDeletedWithEvents() {
        profiles.save(new UserProfile(name, name + "@a.org", null, true));
        // The lookup uses the upper-cased name and still finds the lower-cased profile saved
        // above.
        var found = profiles.findByUsername(name.toUpperCase());
        // the licence stand-in grants no logins
        assertFalse(found.isLoginAllowed());
        profiles.save(found);
        // These two searches differ only in their last four arguments: false with 0 and 1 finds
        // the profile, while true with nulls finds nothing.
        assertEquals(1, profiles.search(name, null, false, null, null, 0L, 1L).size());
        assertEquals(0, profiles.search(name, null, true, null, null, null, null).size());
        profiles.deleteByUsername(name);
        assertNull(profiles.findByUsername(name));
        // Created, StartWelcomeRelease, Updated, Deleted
        assertEquals("CSUD", events.toString());
    }

    @Test
    void formatsAndTheLicenceLimitAreChecked() {
        var profile = new UserProfile(name);
        profile.setTimeFormat("hh");
        assertEquals("Time format 'hh' is not supported", assertThrows(IllegalArgumentException.class, () -> profiles.validate(profile)).getMessage());
        // The new profile is not saved, so it is not part of this count n.
        int users = profiles.countUserWithLoginAllowed();
        // A limit of n + 1 leaves room, so the login stays allowed; a limit of exactly n revokes
        // it. For example, with 4 users already allowed, a limit of 5 keeps the login and 4 takes
        // it away.
        profiles.revokeLoginAllowedAccordingTo(profile, new License(Map.of(MAX_NUMBER_OF_USERS, "" + (users + 1))));
        assertTrue(profile.isLoginAllowed());
        profiles.revokeLoginAllowedAccordingTo(profile, new License(Map.of(MAX_NUMBER_OF_USERS, "" + users)));
        assertFalse(profile.isLoginAllowed());
    }

    @Test
    void principalDataFromTheDirectoryAndScriptSignInsFillProfiles() throws Exception {
        // Called before any lookup; the same directory takes the change to carol's mail entry
        // below.
        ldapUsers();
        assertNull(profiles.discover("nobody"));
        // cached until discover invalidates it
        assertEquals("carol@example.org", profiles.resolveUserProfile("carol").getEmail());
        // Only the directory changes here. The next resolve still gives the old address, and
        // discover then reads the new one.
        ldapUsers().modify("uid=carol,dc=example,dc=org", new Modification(REPLACE, "mail", "c@example.org"));
        assertEquals("carol@example.org", profiles.resolveUserProfile("carol").getEmail());
        assertEquals("c@example.org", profiles.discover("carol").getEmail());
        // The later assertion shows that a script sign-in with the release's script credentials,
        // followed by a sign-out, sets lastActive on bob's profile.
        profiles.ensureCreated("bob");
        var release = new Release();
        release.setScriptUsername("bob");
        release.setScriptUserPassword("bobpw");
        bean(AuthenticationService.class).loginScriptUser(release);
        bean(AuthenticationService.class).logoutScriptUser();
        assertNotNull(profiles.findByUsername("bob").getLastActive());
    }
}
