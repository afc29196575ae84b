/*
 * Runs an in-memory LDAP directory loaded from users.ldif and adds an LDAP provider pointed at it
 * to the application's authentication manager, so other tests can sign in directory users. The
 * provider is built from a context source, a bind authenticator with a user search, an authorities
 * populator and a group email provider. The test also checks that a failing directory surfaces as
 * AuthenticationServiceException.
 */
package com.torrotro.xlrelease.security.authentication;

import com.torrotro.xlrelease.principaldata.LdapGroupEmailProvider;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import org.junit.jupiter.api.Test;
import org.springframework.ldap.CommunicationException;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.ldap.DefaultSpringSecurityContextSource;
import org.springframework.security.ldap.authentication.BindAuthenticator;
import org.springframework.security.ldap.search.FilterBasedLdapUserSearch;
import org.springframework.security.ldap.userdetails.DefaultLdapAuthoritiesPopulator;

import static com.torrotro.xlrelease.TestServer.context;
import static org.junit.jupiter.api.Assertions.*;

public class LdapAuthenticationProviderTest {

    private static InMemoryDirectoryServer directory;

    // The server signs in users of users.ldif through the project's provider, set up as in the README.
    public static synchronized InMemoryDirectoryServer ldapUsers() throws Exception {
        // Created once and then reused; `synchronized` keeps concurrent callers from starting two
        // servers.
        if (directory == null) {
            var config = new InMemoryDirectoryServerConfig("dc=example,dc=org");
            // A null schema turns off schema checking, so the LDIF entries need not conform to a
            // schema.
            config.setSchema(null);
            directory = new InMemoryDirectoryServer(config);
            directory.importFromLDIF(true, "src/test/resources/users.ldif");
            directory.startListening();
            // The port is known only after listening starts. The provider is appended to the
            // providers already registered.
            context().getBean("authenticationManager", ProviderManager.class).getProviders().add(provider(directory.getListenPort()));
        }
        return directory;
    }

    private static LdapAuthenticationProvider provider(int port) {
        var ldap = new DefaultSpringSecurityContextSource("ldap://localhost:" + port + "/dc=example,dc=org");
        // Built outside Spring, so `afterPropertiesSet` must be called by hand before use.
        ldap.afterPropertiesSet();
        // Searches from the base DN for the entry whose uid equals the login name.
        var search = new FilterBasedLdapUserSearch("", "(uid={0})", ldap);
        var authenticator = new BindAuthenticator(ldap);
        authenticator.setUserSearch(search);
        return new LdapAuthenticationProvider(authenticator, new DefaultLdapAuthoritiesPopulator(ldap, ""), new LdapGroupEmailProvider(search));
    }

    @Test
    void directoryFailuresReachTheCallerAsAuthenticationServiceException() {
        // Port 1 is where the test expects no directory, so the bind fails with a connection
        // error.
        var e = assertThrows(AuthenticationServiceException.class, () -> provider(1).authenticate(new UsernamePasswordAuthenticationToken("bob", "x")));
        // `assertSame` demands exactly this class, not a subclass.
        assertSame(AuthenticationServiceException.class, e.getClass());
        assertSame(CommunicationException.class, e.getCause().getClass());
        // The message must equal the message of the CommunicationException it wraps.
        assertEquals(e.getCause().getMessage(), e.getMessage());
    }
}
