/*
 * Checks what decides whether a script task runs, waits, fails or repeats. Each test starts
 * releases from maps built with `script`, `facet` and `handled`, then waits for each task to reach
 * its expected status and reads its comments or the variable out. The script constants are joined
 * into Python source.
 */
package com.torrotro.xlrelease.script;

import com.torrotro.xlrelease.TestServer;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static com.torrotro.xlrelease.TestServer.bean;
import static com.torrotro.xlrelease.domain.status.TaskStatus.COMPLETED;
import static com.torrotro.xlrelease.domain.status.TaskStatus.FAILED;
import static com.torrotro.xlrelease.domain.status.TaskStatus.PENDING;
import static com.torrotro.xlrelease.domain.status.TaskStatus.PLANNED;
import static com.torrotro.xlrelease.domain.status.TaskStatus.SKIPPED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Preconditions, facet checks, failure handlers and restarts of phases.
 */
class ScriptChecksTest extends ScriptReleases {

    private static final String FAIL = "raise Exception('x')";
    /**
     * Counts runs in out, where an empty value reads as 0. The first run sets out to "1" and
     * raises; the second sets it to "2" and passes.
     */
    private static final String SECOND_TIME_LUCKY = "n = int(releaseVariables['out'] or 0) + 1\nreleaseVariables['out'] = str(n)\nif n < 2: " + FAIL;
    /**
     * Open call: each user appends the release id, the phase id and a flag, then the closing
     * parenthesis.
     */
    private static final String RESTART = "from com.torrotro.xlrelease.service import RestartPhasesException\nraise RestartPhasesException(";

    /**
     * The answer is a Python expression that the demo.EnvCheck facet returns.
     */
    private static Map<String, Object> facet(String answer) {
        return map("type", "demo.EnvCheck", "answer", answer);
    }

    /**
     * `script` applies its own type, title and script after these extras, so the handler fields
     * cannot replace them.
     */
    private static Map<String, Object> handled(String script, String recoverOp, String handler) {
        return script(script, "taskFailureHandlerEnabled", true, "taskRecoverOp", recoverOp, "failureHandler", handler);
    }

    @Test
    void onlyAPreconditionThatReturnsTrueLetsTheTaskRun() {
        // The four preconditions are: True; print then True; a result of 1; and None. The expected
        // outcomes are run, run, skip and fail.
        String id = start(List.of(script("print(1)", "precondition", "True"), script("print(2)", "precondition", "print('yes')\nTrue"),
                script("print(3)", "precondition", "print('no')\nresult = 1"), script("print(4)", "precondition", "None")));
        String raising = start(List.of(script("print(1)", "precondition", FAIL)));

        assertEquals("Precondition is valid (returned True)\n|1\n", comments(await(id, 0, 0, COMPLETED)));
        assertEquals("yes\nPrecondition is valid (returned True)\n|2\n", comments(await(id, 0, 1, COMPLETED)));
        assertEquals("no\nPrecondition is invalid (returned a value that is not True)\n", comments(await(id, 0, 2, SKIPPED)));
        assertEquals("Precondition did not return anything\n", comments(await(id, 0, 3, FAILED)));
        assertTrue(comments(await(raising, 0, 0, FAILED)).contains("Exception: x"));
    }

    @Test
    void facetChecksLetTheTaskRunWaitUntilTheLatestDateOrFail() {
        // Taken before the release starts, so both facet dates are still in the future.
        long now = System.currentTimeMillis();
        // The second task has two facet dates; the later one, now + 4000, becomes its scheduled
        // start.
        String id = start(List.of(script("print(1)", "facets", List.of(facet("True"))),
                script("print(2)", "facets", List.of(facet("Date(" + (now + 4000) + "L)"), facet("Date(" + (now + 2000) + "L)"))),
                script("print(3)", "facets", List.of(facet("False")))));

        assertEquals(now + 4000, await(id, 0, 1, PENDING).getScheduledStartDate().getTime());
        assertEquals(COMPLETED, task(id, 0, 0).getStatus());
        assertTrue(comments(await(id, 0, 1, COMPLETED)).endsWith("|2\n"));
        // A facet answering False fails the task instead of delaying it.
        assertTrue(comments(await(id, 0, 2, FAILED)).contains("Environment is not available: script returned a value that is not True"));
    }

    @Test
    void failureHandlersRunScriptsSkipOrRestartThePhaseWithinTheirTimeout() {
        String ran = start(List.of(handled(FAIL, "RUN_SCRIPT", "releaseVariables['out'] = 'handled'")));
        String skipped = start(List.of(handled(FAIL, "SKIP_TASK", null), script("print(2)")));
        // RESTART_PHASE reruns the phase, so SECOND_TIME_LUCKY fails on run 1 and completes on run
        // 2, leaving out at "2".
        String restarted = start(List.of(handled(SECOND_TIME_LUCKY, "RESTART_PHASE", null)));
        // Sleeping 30 seconds outlasts the 3-second handler timeout that the last assertion
        // expects.
        String slow = start(List.of(handled(FAIL, "RUN_SCRIPT", "import time\ntime.sleep(30)")));

        assertTrue(comments(await(ran, 0, 0, FAILED)).endsWith("|The failure handler script ran."));
        assertEquals("handled", variable(ran, "out"));
        assertTrue(comments(await(skipped, 0, 0, SKIPPED)).endsWith("|Skipped by the failure handler."));
        assertEquals(COMPLETED, await(skipped, 0, 1, COMPLETED).getStatus());
        assertEquals(COMPLETED, await(restarted, 0, 0, COMPLETED).getStatus());
        assertEquals("2", variable(restarted, "out"));
        assertTrue(comments(await(slow, 0, 0, FAILED)).contains("timeout of [3] seconds. Consider increasing 'xl.timeouts.failureHandlerTimeout' property"));
    }

    @Test
    void aScriptRestartsThePhasesOfItsOwnReleaseOnly() {
        // Phase 0 only counts runs. Phase 1 restarts phase 0 only while out is '1', and the
        // `replace` indents the restart lines into the if block. The release then pauses with both
        // tasks PLANNED, and after resuming, the second pass leaves out at "2".
        String id = start(List.of(script(SECOND_TIME_LUCKY.replace(FAIL, "pass"))),
                List.of(script("if releaseVariables['out'] == '1':\n " + RESTART.replace("\n", "\n ") + "release.id, release.phases[0].id, False)")));
        // Passes the template id instead of the release's own id, so the restart is refused and
        // the task fails.
        String other = start(List.of(script(RESTART + "release.originTemplateId, release.phases[0].id, True)")));

        TestServer.await(() -> release(id).getStatus() == ReleaseStatus.PAUSED);
        assertEquals(PLANNED, task(id, 0, 0).getStatus());
        assertEquals(PLANNED, task(id, 1, 0).getStatus());
        bean(ReleaseActorService.class).resumeRelease(id);
        assertEquals(COMPLETED, await(id, 1, 0, COMPLETED).getStatus());
        assertEquals("2", variable(id, "out"));
        assertTrue(comments(await(other, 0, 0, FAILED)).contains("RestartPhasesException"));
    }
}
