/*
 * Base of the script outcomes, holding the task and execution ids, the log, an optional attachment
 * id and the user the script ran as. save puts that user's authentication into a fresh security
 * context and lets the subclass's doSave call the actor or phase service. It then restores the
 * caller's context, even if doSave throws.
 */
package com.torrotro.xlrelease.script;

import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.service.PhaseService;

import java.util.Optional;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

import scala.Option;

/**
 * What a script run came to. Saving it hands it to the engine, signed in as the user the script ran as.
 */
public abstract class ScriptResult {
    protected final String taskId;
    protected final String executionId;
    protected final String log;
    private final Option<String> attachmentId;
    private final Authentication authentication;

    protected ScriptResult(String taskId, String executionId, String log, Option<String> attachmentId, Authentication authentication) {
        this.taskId = taskId;
        this.executionId = executionId;
        this.log = log;
        this.attachmentId = attachmentId;
        this.authentication = authentication;
    }

    public void save(ReleaseActorService releaseActorService, PhaseService phaseService) {
        // The caller's context is kept so that the thread returns to it after saving, not to an
        // empty one.
        SecurityContext previous = SecurityContextHolder.getContext();
        // A new context is set instead of changing the current one, which the caller may still
        // hold.
        SecurityContext context = SecurityContextHolder.createEmptyContext();
        context.setAuthentication(authentication);
        SecurityContextHolder.setContext(context);
        try {
            doSave(releaseActorService, phaseService);
        } finally {
            SecurityContextHolder.setContext(previous);
        }
    }

    protected abstract void doSave(ReleaseActorService releaseActorService, PhaseService phaseService);

    /**
     * Some("id") gives an Optional of "id", while Some(null) and None both give empty, so an
     * Optional is never built around null.
     */
    protected Optional<String> attachment() {
        // A run that printed nothing has no attachment, which can come as Some(null).
        return attachmentId.isDefined() ? Optional.ofNullable(attachmentId.get()) : Optional.empty();
    }

    public String getTaskId() {
        return taskId;
    }
}
