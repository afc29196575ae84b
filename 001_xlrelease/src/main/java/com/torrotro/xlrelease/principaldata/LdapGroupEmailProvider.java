package com.torrotro.xlrelease.principaldata;

import org.springframework.ldap.core.DirContextOperations;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.ldap.search.LdapUserSearch;

/**
 * Reads e-mail addresses and full names from the LDAP directory. Its search decides which entries a name finds: with a
 * filter such as (|(uid={0})(cn={0})) a group's e-mail is found the same way as a user's. Declared as a bean in the
 * security XML and given to the project's LdapAuthenticationProvider.
 */
public class LdapGroupEmailProvider {

    private final LdapUserSearch search;
    private String emailAttribute = "mail";
    private String fullNameAttribute = "cn";

    public LdapGroupEmailProvider(LdapUserSearch search) {
        this.search = search;
    }

    public void setEmailAttribute(String emailAttribute) {
        this.emailAttribute = emailAttribute;
    }

    public void setFullNameAttribute(String fullNameAttribute) {
        this.fullNameAttribute = fullNameAttribute;
    }

    public UserData find(String name) {
        try {
            DirContextOperations entry = search.searchForUser(name);
            return new UserData(entry.getStringAttribute(emailAttribute), entry.getStringAttribute(fullNameAttribute));
        } catch (UsernameNotFoundException e) {
            return UserData.NOT_FOUND;
        }
    }
}
