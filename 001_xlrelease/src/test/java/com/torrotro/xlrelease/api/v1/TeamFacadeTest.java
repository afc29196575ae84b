/*
 * Checks that teams saved on a template grant their members the listed permissions, and no more,
 * when bob calls the REST API with his LDAP password. Each template is a bare TEMPLATE created by
 * the admin, and ldapUsers() from the LDAP authentication test runs first. A team's role is also
 * matched against bob's LDAP group.
 */
package com.torrotro.xlrelease.api.v1;

import org.junit.jupiter.api.Test;

import static com.torrotro.xlrelease.TestServer.*;
import static com.torrotro.xlrelease.security.authentication.LdapAuthenticationProviderTest.ldapUsers;
import static org.junit.jupiter.api.Assertions.*;

class TeamFacadeTest {

    private static final String TEMPLATES = "/api/v1/templates/";
    private static final String TEMPLATE = "{\"title\":\"Teams\",\"status\":\"TEMPLATE\"}";

    private static String template() {
        // The template's API path, built from the id returned by the create call.
        return TEMPLATES + json(admin("POST", TEMPLATES, TEMPLATE)).get("id").asText();
    }

    private static String teams(String path, String team) {
        // Always a single team named Ops; the caller supplies the rest of its JSON, and the raw
        // response body is returned.
        return admin("POST", path + "/teams", "[{\"teamName\":\"Ops\"," + team + "}]").body();
    }

    private static int bob(String method, String path, String body) {
        return call(method, path, body, "bob:bobpw").statusCode();
    }

    @Test
    void teamsOfATemplateGrantTheirPermissionsToOtherUsers() throws Exception {
        ldapUsers();
        var path = template();
        // With a wrong password, bob is refused as unauthenticated.
        assertEquals(401, call("GET", path, null, "bob:x").statusCode());
        var other = template();
        // The list of grantable permissions includes release#create.
        assertTrue(admin("GET", TEMPLATES + "permissions", null).body().contains("release#create"));
        var set = teams(path, "\"members\":[\"bob\"],\"permissions\":[\"template#view\",\"release#create\"]");
        // What the team POST returns must equal what a later GET returns.
        assertEquals(set, admin("GET", path + "/teams", null).body());
        // A global permission on a template team is refused with a message starting with "Unknown
        // permission".
        assertTrue(teams(other, "\"permissions\":[\"global#edit_variables\"]").startsWith("Unknown permission"));
        // With template#view and release#create, bob may read this template and create releases
        // from it, but may not read the other template or edit, delete or create templates.
        assertEquals(200, bob("GET", path, null));
        assertEquals(403, bob("GET", other, null));
        assertEquals(200, bob("POST", path + "/create", "{\"releaseTitle\":\"R\"}"));
        assertEquals(403, bob("PUT", path, TEMPLATE));
        assertEquals(403, bob("DELETE", path, null));
        assertEquals(403, bob("POST", TEMPLATES, TEMPLATE));
        teams(path, "\"members\":[\"bob\"],\"permissions\":[\"template#edit\"]");
        // Once template#edit is granted, the update goes through.
        assertEquals(200, bob("PUT", path, TEMPLATE));
        // bob's LDAP group as a role
        teams(other, "\"roles\":[\"ops\"],\"permissions\":[\"template#view\"]");
        assertEquals(200, bob("GET", other, null));
    }
}
