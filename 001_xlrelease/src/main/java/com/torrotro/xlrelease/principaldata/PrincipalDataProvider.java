package com.torrotro.xlrelease.principaldata;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.torrotro.xlrelease.security.authentication.LdapAuthenticationProvider;

import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.stereotype.Component;

/**
 * Email and full name of users from the LDAP directory, when the authentication manager signs users in through the
 * project's LdapAuthenticationProvider with a group email provider; otherwise no user is found. Answers are cached for
 * a while, since the directory is remote.
 */
@Component
public class PrincipalDataProvider {

    private final AuthenticationManager authenticationManager;
    private final LoadingCache<String, UserData> userData = CacheBuilder.newBuilder()
            .expireAfterWrite(10, TimeUnit.MINUTES)
            .build(CacheLoader.from(this::lookUp));

    public PrincipalDataProvider(AuthenticationManager authenticationManager) {
        this.authenticationManager = authenticationManager;
    }

    public UserData getUserData(String username) {
        return userData.getUnchecked(username);
    }

    public void invalidate(String username) {
        userData.invalidate(username);
    }

    private UserData lookUp(String username) {
        return ldapProviders()
                .map(LdapAuthenticationProvider::getGroupEmailProvider)
                .filter(Objects::nonNull)
                .map(provider -> provider.find(username))
                .filter(UserData::isFound)
                .findFirst()
                .orElse(UserData.NOT_FOUND);
    }

    private Stream<LdapAuthenticationProvider> ldapProviders() {
        if (!(authenticationManager instanceof ProviderManager)) {
            return Stream.empty();
        }
        return ((ProviderManager) authenticationManager).getProviders().stream()
                .filter(LdapAuthenticationProvider.class::isInstance)
                .map(LdapAuthenticationProvider.class::cast);
    }
}
