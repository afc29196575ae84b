/*
 * Tests plain script tasks end to end: the objects and variables a script can use, what decides
 * its outcome, the permissions its sandbox is denied, and what happens after an abort. It also
 * checks how output is stored as a comment and as an attachment. Releases come from
 * `ScriptReleases.start`, and each test waits for a task status before reading comments, variables
 * or attachments.
 */
package com.torrotro.xlrelease.script;

import com.torrotro.xlrelease.TestServer;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.script.jython.JythonScriptExecutor;
import com.torrotro.xlrelease.service.AttachmentService;
import com.torrotro.xlrelease.service.CommentService;
import com.torrotro.xlrelease.service.FolderVariableService;
import com.torrotro.xlrelease.service.VariableService;

import java.lang.reflect.ReflectPermission;
import java.security.AccessControlContext;
import java.security.AccessControlException;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import static com.torrotro.xlrelease.TestServer.bean;
import static com.torrotro.xlrelease.domain.status.TaskStatus.COMPLETED;
import static com.torrotro.xlrelease.domain.status.TaskStatus.FAILED;
import static com.torrotro.xlrelease.domain.status.TaskStatus.IN_PROGRESS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ScriptTaskTest extends ScriptReleases {

    private static String attachment(Task task) {
        // Reads the first attachment of the task and decodes its bytes with the platform's default
        // charset.
        return new String(bean(AttachmentService.class).getContent(task.getAttachments().get(0)));
    }

    @Test
    void scriptRunsWithItsBindingsAndItsOutputAndVariableChangesAreSaved() {
        // nanoTime makes the folder and the global variable key unique on each run.
        String key = "h3" + System.nanoTime();
        String folder = "Applications/Folder" + key;
        // With the release title "r", phase "P", task "t" and template "scripts <uuid>", out
        // becomes "r P t scripts <uuid>".
        String id = start(folder, Map.of(), List.of(script("print('hi')\nglobalVariables['global." + key + "'] = 'g'\nfolderVariables['folder.f'] = 'f'\n"
                + "releaseVariables['out'] = ' '.join([release.title, phase.title, task.title, templateApi.getTemplate(release.originTemplateId).title])")));

        Task task = await(id, 0, 0, COMPLETED);
        assertTrue(variable(id, "out").toString().startsWith("r P t scripts "));
        assertEquals("hi\n", comments(task));
        assertEquals("hi\n", attachment(task));
        // The output log is named script_output_ followed by exactly 14 digits.
        assertTrue(release(id).getReleaseAttachments().get(0).getFileName().matches("script_output_\\d{14}\\.log"));
        assertEquals("g", bean(VariableService.class).findGlobalVariablesOrEmpty().getVariablesByKeys().get("global." + key).getValue());
        assertEquals("f", bean(FolderVariableService.class).getAllFromAncestry(folder).getVariablesByKeys().get("folder.f").getValue());
    }

    @Test
    void exitCodesExceptionsReadOnlyVariablesAndScriptUsersDecideTheOutcome() {
        // sys.exit(0) completes the task. The second task raises with the working directory, which
        // must show as a placeholder, not as the real path.
        String exits = start(List.of(script("import sys\nsys.exit(0)"), script("import os\nraise Exception(os.getcwd())")));
        String exit3 = start(List.of(script("import sys\nsys.exit(3)")));
        // An empty value replaces the admin default from `start`, for the user here and for the
        // password in the next release.
        String noUser = start(null, Map.of("scriptUsername", ""), List.of(script("releaseVariables['out'] = 'x'")));
        String noPassword = start(null, Map.of("scriptUserPassword", ""), List.of(script("print(1)")));

        assertEquals(COMPLETED, await(exits, 0, 0, COMPLETED).getStatus());
        String failure = comments(await(exits, 0, 1, FAILED));
        assertTrue(failure.contains("Exception: {ServerWorkingDirectory}"), failure);
        assertFalse(failure.contains(System.getProperty("user.dir")));
        assertTrue(comments(await(exit3, 0, 0, FAILED)).contains("SystemExit: 3"));
        assertTrue(comments(await(noUser, 0, 0, FAILED)).contains("UnsupportedOperationException"));
        // out stays null because the task failed before its change was saved.
        assertNull(variable(noUser, "out"));
        assertTrue(comments(await(noPassword, 0, 0, FAILED)).contains("'Password' property has to be set to run automated tasks as 'admin'"));
    }

    @Test
    void sandboxedScriptsCannotReachPrivateMembers() {
        AccessControlContext sandbox = bean(JythonScriptExecutor.class).getAccessControlContext();
        // Both reflection permissions must be denied by the executor's access-control context.
        assertThrows(AccessControlException.class, () -> sandbox.checkPermission(new ReflectPermission("suppressAccessChecks")));
        assertThrows(AccessControlException.class, () -> sandbox.checkPermission(new RuntimePermission("accessDeclaredMembers")));
    }

    @Test
    void anAbortedScriptStopsAndTheLateResultOfItsRunChangesNothing() {
        // Loops forever, so the task only ends by being aborted.
        String id = start(List.of(script("import time\nwhile True: time.sleep(0.05)")));
        Task running = await(id, 0, 0, IN_PROGRESS);

        bean(ReleaseActorService.class).abortTask(running.getId(), "stop");
        Task task = await(id, 0, 0, FAILED);
        // Waits until the execution is unregistered, then sends a late finish under that execution
        // id; the task must stay FAILED.
        TestServer.await(() -> !bean(ScriptLifeCycle.class).isRegistered(running.getExecutionId()));
        bean(ReleaseActorService.class).finishScriptTask(task.getId(), running.getExecutionId(), "late", Optional.empty(), Optional.empty());

        assertEquals(FAILED, task(id, 0, 0).getStatus());
        assertTrue(comments(task).contains("Task aborted. stop"));
    }

    @Test
    void passwordsAreScrubbedFromTheOutputAndLongOutputIsCutInTheCommentOnly() {
        // allowPasswordsInAllFields lets the script use `${pw}`, a password variable.
        String id = start(null, map("allowPasswordsInAllFields", true, "variables", List.of(map("type", "xlrelease.PasswordStringVariable", "key", "pw", "value", "s3cr3t"))),
                List.of(script("print('pw=${pw}')\nprint('x' * 400)", "maxCommentSize", 300)));

        Task task = await(id, 0, 0, COMPLETED);
        String comment = comments(task);
        // The comment is cut to maxCommentSize, 300 characters in all including prefix and suffix,
        // while the attachment keeps all 400 x's and shows the password masked.
        assertTrue(comment.startsWith(CommentService.COMMENT_PREFIX_SCRIPT + "pw=********\nxx"), comment);
        assertTrue(comment.endsWith("x" + CommentService.COMMENT_SUFFIX));
        assertEquals(300, comment.length());
        assertEquals("pw=********\n" + "x".repeat(400) + "\n", attachment(task));
    }
}
