/*
 * Extends Spring Security's LDAP authentication provider to carry an optional group email provider
 * and to narrow one kind of failure. Authentication itself is done by the superclass, and the
 * override only rewraps that exception. getGroupEmailProvider exposes whatever provider the first
 * constructor received.
 */
package com.torrotro.xlrelease.security.authentication;

import com.torrotro.xlrelease.principaldata.LdapGroupEmailProvider;

import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.InternalAuthenticationServiceException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.ldap.authentication.LdapAuthenticator;
import org.springframework.security.ldap.userdetails.LdapAuthoritiesPopulator;

public class LdapAuthenticationProvider extends org.springframework.security.ldap.authentication.LdapAuthenticationProvider {

    /**
     * Null when either of the shorter constructors is used.
     */
    private LdapGroupEmailProvider groupEmailProvider;

    public LdapAuthenticationProvider(LdapAuthenticator authenticator, LdapAuthoritiesPopulator authoritiesPopulator, LdapGroupEmailProvider groupEmailProvider) {
        super(authenticator, authoritiesPopulator);
        this.groupEmailProvider = groupEmailProvider;
    }
    public LdapAuthenticationProvider(LdapAuthenticator authenticator, LdapAuthoritiesPopulator authoritiesPopulator) {
        super(authenticator, authoritiesPopulator);
    }

    public LdapAuthenticationProvider(LdapAuthenticator authenticator) {
        super(authenticator);
    }

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        try {
            return super.authenticate(authentication);
        } catch (InternalAuthenticationServiceException e) {
            throw new AuthenticationServiceException(e.getMessage(), e.getCause());
        }
    }

    public LdapGroupEmailProvider getGroupEmailProvider() {
        return groupEmailProvider;
    }
}
