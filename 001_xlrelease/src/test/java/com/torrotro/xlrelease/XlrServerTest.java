/*
 * Checks that the shared server starts and that the templates API answers the admin with 200 and
 * an empty JSON array for a title nothing matches, while a wrong password or no credentials gets
 * 401.
 */
package com.torrotro.xlrelease;

import org.junit.jupiter.api.Test;

import static com.torrotro.xlrelease.TestServer.admin;
import static com.torrotro.xlrelease.TestServer.call;
import static org.junit.jupiter.api.Assertions.assertEquals;

class XlrServerTest {

    @Test
    void serverStartsAndServesTheTemplatesApiToTheAdminOnly() {
        assertEquals(200, admin("GET", "/api/v1/templates?title=no-such-template", null).statusCode());
        assertEquals("[]", admin("GET", "/api/v1/templates?title=no-such-template", null).body());
        assertEquals(401, call("GET", "/api/v1/templates", null, "admin:wrong").statusCode());
        assertEquals(401, call("GET", "/api/v1/templates", null, null).statusCode());
    }
}
