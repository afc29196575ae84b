/*
 * Registers the Jython engine with the script machinery. The constructor hands every collaborator
 * to DefaultScriptService, with the Jython executor in the executor slot. The two overrides give
 * the engine name and decide which script files this engine takes, a choice that rests only on the
 * file extension.
 */
package com.torrotro.xlrelease.script.jython;

import com.torrotro.deployit.plumbing.scheduler.Scheduler;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.config.XlrConfig;
import com.torrotro.xlrelease.script.DefaultScriptService;
import com.torrotro.xlrelease.script.ScriptLifeCycle;
import com.torrotro.xlrelease.script.ScriptVariables;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.authentication.AuthenticationService;
import com.torrotro.xlrelease.service.AttachmentService;
import com.torrotro.xlrelease.service.CommentService;
import com.torrotro.xlrelease.service.ConfigurationVariableService;
import com.torrotro.xlrelease.service.ReleaseService;

import org.apache.commons.io.FilenameUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class JythonScriptService extends DefaultScriptService {

    /**
     * Spring injects all twelve collaborators, and they pass through unchanged to the superclass.
     */
    @Autowired
    public JythonScriptService(Scheduler scheduler, ScriptLifeCycle scriptLifeCycle, JythonScriptExecutor jythonScriptExecutor,
                               AuthenticationService authenticationService, ReleaseService releaseService, ScriptVariables scriptVariables,
                               PermissionChecker permissions,
                               CommentService commentService, XlrConfig xlrConfig, AttachmentService attachmentService,
                               ReleaseActorService releaseActorService, ConfigurationVariableService configurationVariableService) {
        super(scheduler, scriptLifeCycle, jythonScriptExecutor, authenticationService, releaseService, scriptVariables, permissions, commentService, xlrConfig, attachmentService, releaseActorService, configurationVariableService);
    }

    @Override
    public String engine() {
        return "jython";
    }

    @Override
    public boolean accepts(String filename) {
        // Compares the text after the last dot exactly and case-sensitively. "deploy.py" and
        // "a.tar.py" are accepted, while "deploy.PY" is rejected, as is a name with no dot, whose
        // extension is empty.
        return "py".equals(FilenameUtils.getExtension(filename));
    }

}
