/*
 * Tests custom script tasks whose type comes from a plugin script. Tasks are built with `custom`,
 * which maps one output property to the release variable out, and each test waits on task status
 * through `ScriptReleases`. The tests cover output and status line, polling scripts that schedule
 * themselves again, the abort script, configuration inputs, and a type that has no script.
 */
package com.torrotro.xlrelease.script;

import com.torrotro.xlrelease.TestServer;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.domain.CustomScriptTask;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static com.torrotro.xlrelease.TestServer.bean;
import static com.torrotro.xlrelease.domain.status.TaskStatus.COMPLETED;
import static com.torrotro.xlrelease.domain.status.TaskStatus.FAILED;
import static com.torrotro.xlrelease.domain.status.TaskStatus.IN_PROGRESS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CustomScriptTaskTest extends ScriptReleases {

    @Test
    void pluginScriptGetsItsInputAndItsOutputAndStatusLineAreSaved() {
        // demo.Greet with name "world"; its greeting output is mapped to out.
        String id = start(List.of(custom("greeting", "type", "demo.Greet", "name", "world")));
        Map<String, Object> waiting = custom("greeting", "type", "demo.Greet", "name", "signal");
        // Set on the task map, not inside pythonScript, so it is a task field.
        waiting.put("waitForSignal", true);
        String signal = start(List.of(waiting));

        CustomScriptTask task = (CustomScriptTask) await(id, 0, 0, COMPLETED);
        assertEquals("Hello, world", variable(id, "out"));
        assertEquals("Hello, world", task.getPythonScript().getProperty("greeting"));
        assertEquals("greeted world", task.getStatusLine());
        assertEquals("Hello, world\n", comments(task));
        // The signal release writes its output to out while its task stays IN_PROGRESS, as the
        // next line checks.
        TestServer.await(() -> "Hello, signal".equals(variable(signal, "out")));
        assertEquals(IN_PROGRESS, task(signal, 0, 0).getStatus());
    }

    @Test
    void scriptThatSchedulesANextScriptPollsUntilItSchedulesNone() {
        // Asks demo.Poll for 3 rounds, which should give three comments and a count of 3.
        String id = start(List.of(custom("count", "type", "demo.Poll", "rounds", 3)));

        CustomScriptTask task = (CustomScriptTask) await(id, 0, 0, COMPLETED);
        assertEquals("round 1\n|round 2\n|round 3\n", comments(task));
        assertEquals(3, task.getPythonScript().<Integer>getProperty("count"));
        assertEquals("3", variable(id, "out"));
        // The first and third comments are at least 1500 ms apart, so the two gaps between rounds
        // average at least 750 ms.
        assertTrue(task.getComments().get(2).getCreationDate().getTime() - task.getComments().get(0).getCreationDate().getTime() >= 1500);
    }

    @Test
    void abortingATaskRunsTheAbortScriptOfItsTypeAndThenFailsIt() {
        String id = start(List.of(custom("none", "type", "demo.Stoppable")));

        bean(ReleaseActorService.class).abortTask(await(id, 0, 0, IN_PROGRESS).getId(), "stop");
        String comments = comments(await(id, 0, 0, FAILED));
        // `(?s)` lets `.*` span newlines. The abort comment must come first, then the cleanup
        // output, then the finish message; the actual text is passed as the failure message.
        assertTrue(comments.matches("(?s)Task aborted\\. stop\\|.*cleaning up\n\\|.*Abort script finished\\..*"), comments);
    }

    @Test
    void configurationInputsReachTheScriptAsMapsAndFailuresFailTheTask() {
        // These fields replace the default variables list, so out is declared again here, next to
        // host "h". The first task's configuration url uses ${host}. The second task is demo.Greet
        // without a name.
        String id = start(null, map("variables", List.of(map("type", "xlrelease.StringVariable", "key", "out"), map("type", "xlrelease.StringVariable", "key", "host", "value", "h"))),
                List.of(custom("seen", "type", "demo.UseServer", "server", map("id", "Configuration/Custom/Configuration1", "type", "demo.Server", "url", "http://${host}", "password", "pw")),
                        custom("greeting", "type", "demo.Greet")));
        String noScript = start(List.of(custom("none", "type", "xlrelease.PythonScript")));

        // Task 1, the nameless Greet, fails with a Python TypeError.
        assertTrue(comments(await(id, 0, 1, FAILED)).contains("TypeError: cannot concatenate 'str' and 'NoneType' objects"));
        assertEquals("Configuration/Custom/Configuration1 http://h pw", variable(id, "out"));
        assertTrue(comments(await(noScript, 0, 0, FAILED)).contains("Script 'xlrelease/PythonScript.py' was not found on the classpath: no plugin provides it"));
    }
}
