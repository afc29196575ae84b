/*
 * Runs automated task scripts under a configured script user and keeps, per thread, the context
 * those scripts run in. A loginScriptUser call stores the release in a thread-local, along with
 * the task and optionally a variables holder. It then resolves the script username and password
 * from the release's variables and saves the caller's current authentication. When a username is
 * set, it replaces that authentication with one from the authentication manager. logoutScriptUser
 * must follow on the same thread to restore the saved authentication and clear all four
 * thread-locals. The context getters throw IllegalStateException outside that window.
 */
package com.torrotro.xlrelease.security.authentication;

import com.google.common.base.Strings;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.variables.reference.VariableMappingUsagePoint;
import com.torrotro.xlrelease.repository.CiProperty;
import com.torrotro.xlrelease.script.VariablesHolderForScriptContext;
import com.torrotro.xlrelease.security.UsernamePassword;
import com.torrotro.xlrelease.service.ConfigurationVariableService;
import com.torrotro.xlrelease.service.UserLastActiveActorService;
import com.torrotro.xlrelease.variable.VariableHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.lang.NonNull;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

import static com.torrotro.xlrelease.domain.Release.SCRIPT_USER_PASSWORD_VARIABLE_MAPPING_KEY;
import static com.torrotro.xlrelease.variable.VariableHelper.getAllReleaseVariablesByKeys;
import static com.torrotro.xlrelease.variable.VariableHelper.withoutVariableSyntax;
import static scala.jdk.javaapi.CollectionConverters.asScala;

@Component
public class AuthenticationService {
    private AuthenticationManager authenticationManager;
    private UserLastActiveActorService userLastActiveActorService;

    @Autowired
    public AuthenticationService(AuthenticationManager authenticationManager, UserLastActiveActorService userLastActiveActorService) {
        this.authenticationManager = authenticationManager;
        this.userLastActiveActorService = userLastActiveActorService;
    }

    /**
     * The authentication in place before login, kept so logout can put it back. It is saved even
     * when no script user is configured.
     */
    private ThreadLocal<Authentication> authenticationThreadLocal = new ThreadLocal<>();
    private ThreadLocal<Task> currentScriptTask = new ThreadLocal<>();
    private ThreadLocal<Release> currentScriptRelease = new ThreadLocal<>();
    private ThreadLocal<VariablesHolderForScriptContext> currentVariables = new ThreadLocal<>();

    public UsernamePassword loginScriptUser(Task task) {
        Release release = task.getRelease();
        // The task is recorded before delegating, so it stays set even if the release login below
        // throws.
        currentScriptTask.set(task);
        return loginScriptUser(release);
    }

    public UsernamePassword loginScriptUser(Task task, VariablesHolderForScriptContext variablesHolderForScriptContext) {
        UsernamePassword usernamePass = loginScriptUser(task);
        // Must be set after the inner login, because loginScriptUser(Release) clears
        // currentVariables as its last step.
        currentVariables.set(variablesHolderForScriptContext);
        return usernamePass;
    }

    public UsernamePassword loginScriptUser(Release release) {
        currentScriptRelease.set(release);

        // Variable references in the username are replaced with the release's string variable
        // values, so the username may come from a variable.
        String scriptUser = VariableHelper.replaceAll(release.getScriptUsername(), release.getAllStringVariableValues(), new HashSet<>(), false);
        String scriptUserPassword = resolveUserScriptPassword(release);

        authenticationThreadLocal.set(SecurityContextHolder.getContext().getAuthentication());

        // With an empty resolved username nothing is authenticated and the caller's identity stays
        // in effect. The returned pair then holds that empty name.
        if (!Strings.isNullOrEmpty(scriptUser)) {
            // A username without a password is rejected before the authentication manager is
            // called.
            if (Strings.isNullOrEmpty(scriptUserPassword)) {
                throw new IllegalArgumentException(String.format("'Password' property has to be set to run automated tasks as '%s'", scriptUser));
            }

            // A failed authentication propagates from the manager and leaves the security context
            // unchanged. The thread-locals are already set by then, so callers still need
            // logoutScriptUser.
            Authentication authentication = authenticationManager.authenticate(new UsernamePasswordAuthenticationToken(scriptUser, scriptUserPassword));
            userLastActiveActorService.updateLastActive(scriptUser);

            SecurityContextHolder.getContext().setAuthentication(authentication);
        }
        // Clears any holder left from an earlier login on this thread. The two-argument overload
        // sets the new one afterwards.
        currentVariables.remove();
        return UsernamePassword.apply(scriptUser, scriptUserPassword);
    }

    public void logoutScriptUser() {
        SecurityContextHolder.getContext().setAuthentication(authenticationThreadLocal.get());
        authenticationThreadLocal.remove();
        currentScriptRelease.remove();
        currentScriptTask.remove();
        currentVariables.remove();
    }

    public boolean isInScriptTask() {
        return currentScriptRelease.get() != null;
    }

    public boolean hasScriptTask() {
        return currentScriptTask.get() != null;
    }

    /**
     * isInScriptTask is true after a release-only login, so a release with no task gives the
     * second, more specific error.
     */
    public @NonNull
    Task getCurrentScriptTask() {
        if(!isInScriptTask()) {
            throw new IllegalStateException("Current authentication context is not a script task");
        }
        if(currentScriptTask.get() == null) {
            throw new IllegalStateException("Script task not available in this context");
        }
        return currentScriptTask.get();
    }

    public @NonNull
    Release getCurrentScriptRelease() {
        if(!isInScriptTask()) {
            throw new IllegalStateException("Current authentication context is not a script task");
        }
        return currentScriptRelease.get();
    }

    public boolean hasVariablesHolderForScriptContext() {
        return currentVariables.get() != null;
    }

    public @NonNull VariablesHolderForScriptContext getCurrentVariablesHolderForScriptContext() {
        if(!hasVariablesHolderForScriptContext()) {
            throw new IllegalStateException("Current VariablesHolderForScriptContext is null");
        }

        return currentVariables.get();
    }

    /**
     * Handles a release that maps the script password property to a variable. The variable's value
     * is resolved into the release, read back and decrypted. The original password and mapping are
     * then restored, so the release itself keeps its variable reference.
     */
    private String resolveUserScriptPassword(Release release) {
        Map<String, String> variableMapping = release.getVariableMapping();
        String propName = SCRIPT_USER_PASSWORD_VARIABLE_MAPPING_KEY;
        if (variableMapping != null && variableMapping.containsKey(propName)) {
            //temp keep user/password and variable mapping
            String scriptUserPass = release.getScriptUserPassword();

            // The replacement works on a copy of the mapping, so the original map object is
            // untouched until it is set back below.
            HashMap<String, String> variableMappingCopy = new HashMap<>(variableMapping);
            release.setVariableMapping(variableMappingCopy);

            String varKey = variableMappingCopy.get(propName);

            // Fails with an exception when the release has no such property to point the usage at.
            VariableMappingUsagePoint usagePoint = CiProperty.of(release, propName)
                .map(ciProperty -> new VariableMappingUsagePoint(release, propName, ciProperty))
                .orElseThrow();

            // user/password ci get variable values
            ConfigurationVariableService
                .replaceFromUsagePoint(withoutVariableSyntax(varKey), usagePoint, asScala(getAllReleaseVariablesByKeys(release).values()).toSeq());

            // decrypted password and revert mappings
            String resolvedPass = PasswordEncrypter.getInstance().ensureDecrypted(release.getScriptUserPassword());

            release.setScriptUserPassword(scriptUserPass);
            release.setVariableMapping(variableMapping);

            return resolvedPass;
        } else {
            // decrypted password
            return PasswordEncrypter.getInstance().ensureDecrypted(release.getScriptUserPassword());
        }
    }
}
