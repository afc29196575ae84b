/*
 * Drives releases through their lifecycle on the shared server, mixing REST calls with direct
 * calls to the ReleaseActorService bean. Templates are imported from compact JSON and started, and
 * their tasks are then completed, failed, retried, aborted or reopened. After each step, states()
 * condenses the release and task statuses into a string that is asserted. The template s is
 * imported once when the class loads.
 */
package com.torrotro.xlrelease.actors;

import com.torrotro.deployit.plumbing.scheduler.Scheduler;
import com.torrotro.xlrelease.domain.*;
import com.torrotro.xlrelease.domain.status.TaskStatus;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.service.*;
import com.torrotro.xlrelease.user.User;
import com.torrotro.xlrelease.utils.OptionallyDecoratedReleaseSupplier;

import java.util.List;
import java.util.concurrent.*;

import org.junit.jupiter.api.Test;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;

import scala.Option;

import static com.torrotro.xlrelease.TestServer.*;
import static com.torrotro.xlrelease.domain.status.TaskStatus.*;
import static java.util.stream.Collectors.joining;
import static org.junit.jupiter.api.Assertions.*;

public class ReleaseActorServiceTest {
    /**
     * Looked up during class loading, so the server is running before any test method starts.
     */
    static final ReleaseActorService actor = bean(ReleaseActorService.class);
    /**
     * A template with one phase, one plain task and a string variable v, for tests that only need
     * a simple release.
     */
    static final String s = imp("{'title':'LcOne','variables':[{@StringVariable','key':'v'}],'phases':[{@Phase','id':'Phase1','tasks':[{@Task','id':'Task1'}]}]}");

    // Single quotes stand for double ones; "@X" for the type xlrelease.X.
    public static String q(String json) {
        // The order of the two replacements matters, because the @ expansion brings its own single
        // quotes that the second step turns into double ones. For example, {@Task','id':'T1'}
        // becomes {"type":"xlrelease.Task","id":"T1"}. As a result, a value cannot contain a
        // literal @ or apostrophe.
        return json.replace("@", "'type':'xlrelease.").replace('\'', '"');
    }

    public static String imp(String template) {
        // The import answer is an array, and the first entry's id is taken as the new template's
        // id.
        return json(admin("POST", "/api/v1/templates/import", q(template))).get(0).get("id").asText();
    }

    public static String start(String templateId, String title) {
        // The title is spliced into the JSON without escaping, so it must not contain quotes.
        return json(admin("POST", "/api/v1/templates/" + templateId + "/start", q("{'releaseTitle':'" + title + "'}"))).get("id").asText();
    }

    public static Release release(String id) {
        return bean(ReleaseService.class).findById(Ids.releaseIdFrom(id));
    }

    public static Task task(String id) {
        // A task id is passed to release() as it is, so the release is found from the id of a task
        // inside it.
        return release(id).getTask(id);
    }

    public static String comments(String taskId) {
        // Joins the comment texts with |, for example boom|again after a failure and a retry; the
        // result is empty when there are no comments.
        return task(taskId).getComments().stream().map(c -> c.getText()).collect(joining("|"));
    }

    // User "nobody" (password "pw") gets these permissions on the item.
    public static void grant(String id, String... permissions) {
        InMemoryUserDetailsManager users = bean(InMemoryUserDetailsManager.class);
        // The user is created only on first use, since InMemoryUserDetailsManager refuses to
        // create a name twice; {noop} compares the password as plain text.
        if (!users.userExists("nobody")) {
            users.createUser(new org.springframework.security.core.userdetails.User("nobody", "{noop}pw", List.of()));
        }
        // Each call saves a single team whose only member is nobody, holding just the given
        // permissions on the item with this id.
        Team team = new Team();
        team.setMembers(List.of("nobody"));
        team.setPermissions(List.of(permissions));
        bean(TeamService.class).saveTeams(id, List.of(team));
    }

    public static void done(TaskStatus status, String taskId) {
        actor.markTaskAsDone(status, taskId, null, User.SYSTEM);
    }

    // The release's status and its tasks', by their first two letters.
    static String states(String releaseId) {
        Release release = release(releaseId);
        // Puts the release status first, then each task in getAllTasks order, with a group listed
        // before its subtasks. Every status is cut to its first two letters, so IN_PROGRESS
        // becomes IN and COMPLETED becomes CO, and "IN CO PL" reads as in progress, completed,
        // planned.
        return (release.getStatus() + release.getAllTasks().stream().map(t -> " " + t.getStatus()).collect(joining())).replaceAll("(\\w\\w)\\w*", "$1");
    }

    static void refused(Runnable action, String message) {
        // Passes only for an IllegalStateException with exactly this message.
        assertEquals(message, assertThrows(IllegalStateException.class, action::run).getMessage());
    }

    @Test
    void createsAReleaseOverRestWhereTheUserMay() {
        String create = "/api/v1/templates/" + s + "/create";
        // The variables map is keyed by the ${v} placeholder, and its value x comes back as the
        // first variable of the created release, which stays PLANNED.
        var release = json(admin("POST", create, q("{'releaseTitle':'LcCreated','variables':{'${v}':'x'}}")));
        String id = release.get("id").asText();
        // The first phase id is the release id followed by /Phase1, so stripping that suffix must
        // give back the release id.
        assertEquals("LcCreated PLANNED x " + id, release.get("title").asText() + " " + release.get("status").asText() + " "
                + release.at("/variables/0/value").asText() + " " + release.at("/phases/0/id").asText().replace("/Phase1", ""));
        // Sent without q, an empty body has no title and is refused with 400 and the message as
        // the body.
        var untitled = admin("POST", create, "{}");
        assertEquals("400 Release title is mandatory", untitled.statusCode() + " " + untitled.body());
        // With both permissions, nobody may create a release from s, but asking to place the
        // release in another folder is forbidden.
        grant(s, "release#create", "template#view");
        assertEquals(200, call("POST", create, q("{'releaseTitle':'LcAllowed'}"), "nobody:pw").statusCode());
        assertEquals(403, call("POST", create, q("{'releaseTitle':'LcDenied','folderId':'Applications/FolderLc'}"), "nobody:pw").statusCode());
    }

    @Test
    void runsTaskByTaskThroughGroupsAndPhasesToTheEnd() {
        // Phase1 holds Task1 and the group Task2 with Task3 and Task4. Phase2 holds Task5, whose
        // scheduled start has not come, and Task6, whose title is the variable ${in}.
        String r = start(imp("{'title':'LcWalk','variables':[{@StringVariable','key':'in'}],'phases':[{@Phase','id':'Phase1','tasks':[{@Task','id':'Task1'},"
                + "{@TaskGroup','id':'Task2','tasks':[{@Task','id':'Task3'},{@Task','id':'Task4'}]}]},{@Phase','id':'Phase2','tasks':["
                + "{@Task','id':'Task5','scheduledStartDate':'2100-01-01'},{@Task','id':'Task6','title':'${in}'}]}]}"), "LcWalk1");
        // Ids are built by appending, so p + 1 gives <release>/Phase1/Task1 and p + "2/Task3"
        // gives the subtask inside group Task2.
        String p = r + "/Phase1/Task", p2 = r + "/Phase2/Task";
        // After the start only Task1 is in progress, and everything else is planned.
        assertEquals("IN IN PL PL PL PL PL", states(r));
        done(COMPLETED, p + 1);
        done(SKIPPED, p + "2/Task3");
        done(COMPLETED, p + "2/Task4");
        // Finishing both subtasks completes the group and moves on to Phase2, where Task5 waits as
        // pending on its scheduled start and Task6 stays planned.
        assertEquals("IN CO CO SK CO PE PL", states(r));
        actor.startPendingTask(p2 + 5, null, User.SYSTEM);
        done(COMPLETED, p2 + 5);
        // The variable object is taken from the release, given a value and passed in when starting
        // Task6, whose title then resolves to it.
        var in = release(r).getVariablesByKeys().get("in");
        in.setUntypedValue("given");
        actor.startWithInput(p2 + 6, List.of(in));
        assertEquals("given", task(p2 + 6).getTitle());
        done(COMPLETED, p2 + 6);
        // Once every task is done the release is completed, and aborting it is refused.
        assertEquals("CO CO CO SK CO CO CO", states(r));
        refused(() -> actor.abortRelease(r, null), "You can not abort completed release. [LcWalk1]");
    }

    @Test
    void failsRetriesAbortsRestartsAndReopens() {
        // Task2 is a script that sleeps for ten seconds, so it is still running when the release
        // abort below is tried.
        String r = start(imp("{'title':'LcFail','phases':[{@Phase','id':'Phase1','tasks':[{@Task','id':'Task1'},"
                + "{@ScriptTask','id':'Task2','script':'import time\\ntime.sleep(10)'},{@Task','id':'Task3'}]}]}"), "LcFail1");
        String p = r + "/Phase1/Task";
        // Completing Task3 in advance and then reopening it leaves it planned, as the next
        // assertion shows.
        done(COMPLETED_IN_ADVANCE, p + 3);
        actor.reopenTask(p + 3, null);
        // Failing the running first task also puts the release into FAILED.
        actor.failTask(p + 1, "boom", User.SYSTEM, Option.empty());
        assertEquals("FA FA PL PL", states(r));
        // A failed release is not paused, so resuming it is refused.
        refused(() -> actor.resumeRelease(r), "Only paused releases may be restarted. Release 'LcFail1' is FAILED.");
        actor.retryTask(p + 1, "again");
        assertEquals("boom|again", comments(p + 1));
        // Completing Task1 starts the sleeping script task, and an automated task in progress
        // blocks the release abort.
        done(COMPLETED, p + 1);
        refused(() -> actor.abortRelease(r, null), "The release LcFail1 could not be aborted because it has automated tasks that are in progress.");
        // Aborting the script task itself fails both that task and the release, and the reason is
        // stored after the prefix "Task aborted.".
        actor.abortTask(p + 2, "stop");
        assertEquals("FA CO FA PL", states(r));
        assertEquals("Task aborted. stop", comments(p + 2));
        // Restarting from Phase1 sets all its tasks back to planned and pauses the release;
        // resuming then starts the first task again.
        actor.restartPhases(r, r + "/Phase1");
        assertEquals("PA PL PL PL", states(r));
        actor.resumeRelease(r);
        assertEquals("IN IN PL PL", states(r));
    }

    @Test
    void gatesFollowTheReleaseTheyWaitFor() {
        // Two releases from s, each still waiting on its single task.
        String x = start(s, "LcX"), y = start(s, "LcY");
        // Gate Task1 waits on release x and gate Task2 waits on y. With abortOnFailure set, a
        // failing gate aborts the whole release g.
        String g = start(imp("{'title':'LcG','abortOnFailure':true,'phases':[{@Phase','id':'Phase1','tasks':[{@GateTask','dependencies':[{'target':'"
                + x + "'}]},{@GateTask','id':'Task2','dependencies':[{'target':'" + y + "'}]}]}]}"), "LcG1");
        // Completing the only task of x completes x, and the gate waiting on it completes in the
        // background, hence await.
        done(COMPLETED, x + "/Phase1/Task1");
        // "IN CO IN" means the release is running, the first gate is done and the second gate is
        // now active.
        await(() -> states(g).equals("IN CO IN"));
        actor.abortRelease(y, null);
        assertEquals("AB AB", states(y));
        // The gate reacts to the abort of y in the background, and the appearance of its comment
        // is the signal.
        await(() -> !comments(g + "/Phase1/Task2").isEmpty());
        assertEquals("AB CO AB The gate depends on release 'LcY', which was aborted.", states(g) + " " + comments(g + "/Phase1/Task2"));
    }

    @Test
    void queuesTasksWhileThePoolIsFull() {
        // The CreateReleaseTask runs with admin script credentials and creates a release from s.
        String a = imp("{'title':'LcQueue','scriptUsername':'admin','scriptUserPassword':'admin','phases':[{@Phase','id':'Phase1','tasks':["
                + "{@CreateReleaseTask','id':'Task1','newReleaseTitle':'LcQueued','templateId':'" + s + "'}]}]}");
        // Stays incomplete until it is completed below, so every submitted job blocks on it and
        // keeps its worker busy.
        CompletableFuture<?> busy = new CompletableFuture<>();
        try {
            // Submits until the scheduler refuses more work; the loop is only left through the
            // RejectedExecutionException.
            while (true) {
                bean(Scheduler.class).submit(busy::join);
            }
        } catch (RejectedExecutionException full) {
            // With the pool full, the started task cannot run and is queued; its execution id is
            // kept to check that it is preserved.
            String t = start(a, "LcQueue1") + "/Phase1/Task1", run = task(t).getExecutionId();
            assertEquals(QUEUED, task(t).getStatus());
            // An engine of its own prepares for shutdown here: the shared one could not be brought back.
            ExecutionService stopping = context().getAutowireCapableBeanFactory().createBean(ExecutionService.class);
            stopping.prepareForShutdown();
            // Queuing on the engine that is stopping must leave the task queued with the same
            // execution id.
            stopping.queueTask(OptionallyDecoratedReleaseSupplier.ofDecoratedRelease(release(t)), t, QUEUED, run);
            assertEquals(QUEUED + run, task(t).getStatus() + task(t).getExecutionId());
            // Completing the future unblocks the pool. Each poll resumes the task if it is still
            // queued, until it completes.
            busy.complete(null);
            await(() -> {
                if (task(t).getStatus() == QUEUED) {
                    actor.resumeQueuedTask(t);
                }
                return task(t).getStatus() == COMPLETED;
            });
        }
    }
}
