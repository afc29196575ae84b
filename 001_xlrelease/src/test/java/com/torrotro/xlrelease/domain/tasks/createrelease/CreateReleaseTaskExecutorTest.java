/*
 * Tests the create-release task, which makes a new release from another template while a release
 * runs. One test runs a parent release whose task creates and starts a release from the shared
 * template `b`, then checks the child's fields and the two comments the task leaves. The other
 * test puts one task per broken rule into a single phase and checks that each task fails with its
 * own message.
 */
package com.torrotro.xlrelease.domain.tasks.createrelease;

import com.torrotro.xlrelease.domain.CreateReleaseTask;

import java.util.List;

import org.junit.jupiter.api.Test;

import static com.torrotro.xlrelease.TestServer.*;
import static com.torrotro.xlrelease.actors.ReleaseActorServiceTest.*;
import static com.torrotro.xlrelease.domain.status.TaskStatus.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

class CreateReleaseTaskExecutorTest {
    /**
     * Imported once for the class and shared by both tests: the first uses it as the child's
     * template, the second as a row of the rules table.
     */
    static final String b = imp("{'title':'CrtB','variables':[{@StringVariable','key':'bv'}],'phases':[{@Phase','tasks':[{@Task','title':'${bv}'}]}]}");

    @Test
    void createsAndStartsAReleaseAsTheScriptUser() {
        // The task id is the started release id plus "/Phase1/Task1". `createdReleaseId` is mapped
        // to `${out}`, so the child's id lands in the parent variable out. `templateVariables`
        // gives the child's `bv` the value "given".
        String t = start(imp("{'title':'CrtA','scriptUsername':'admin','scriptUserPassword':'admin','variables':[{@StringVariable','key':'out'}],"
                + "'phases':[{@Phase','id':'Phase1','tasks':[{@CreateReleaseTask','id':'Task1','newReleaseTitle':'CrtSub','templateId':'" + b + "','releaseTags':['t1'],"
                + "'startRelease':true,'createdReleaseId':'${out}','templateVariables':[{@StringVariable','key':'bv','value':'given'}]}]}]}"), "CrtA1") + "/Phase1/Task1";
        await(() -> task(t).getStatus() == COMPLETED);
        // The child release is found only through the variable out, which the task filled.
        String id = release(t).getVariablesByKeys().get("out").getValueAsString();
        var sub = release(id);
        // The child's owner and script user are expected to be admin, the parent's script user,
        // and its root release is the parent.
        assertEquals(List.of(id, "CrtSub", "[t1]", "given", b, "admin", "admin", release(t).getId(), "IN_PROGRESS"), List.of(
                ((CreateReleaseTask) task(t)).getCreatedReleaseId(), sub.getTitle(), sub.getTags().toString(),
                sub.getVariablesByKeys().get("bv").getValueAsString(), sub.getOriginTemplateId(), sub.getOwner(), sub.getScriptUsername(),
                sub.getRootReleaseId(), sub.getStatus().toString()));
        // The link drops the "Applications/" prefix of the id, so "Applications/Release5" becomes
        // "[CrtSub](#/releases/Release5).".
        String link = "[CrtSub](#/releases/" + id.replace("Applications/", "") + ").";
        assertEquals("Created release " + link + "|Started release " + link, comments(t));
    }

    @Test
    void failsForEveryBrokenRule() {
        // No grant is made on this template, so only the last row fails on the create permission.
        String c = imp("{'title':'CrtC'}");
        // Each row holds a new release title, a template id and the expected message tail, in the
        // same order as the tasks built below.
        String[][] rules = {{"", "", "Title of the release to be created cannot be empty."},
                {"x", "", "Template that will be used to create a release must be specified."},
                {"x", "Release0", "Template provided in variable null must be a valid template id."},
                {"x", "${none}", "Template that will be used to create a release couldn't be derived from variable ${none}"},
                {"x", "${self}", "The template that will be used to create a new release must be different from the template used to create the current release."},
                {"x", b, "Exceeded maximum number of concurrent releases created from CrtRules1. Current maximum is 1. "
                        + "This value can be configured in deployit-defaults.properties: xlrelease.Release.maxConcurrentReleases"},
                {"x", c, "You do not have release#create permission on " + c}};
        String tasks = "";
        for (String[] rule : rules) {
            // Each task gets a leading comma, and `substring(1)` below drops the first one.
            tasks += ",{@CreateReleaseTask','newReleaseTitle':'" + rule[0] + "','templateId':'" + rule[1] + "'}";
        }
        // Scripts run as 'nobody', and `none` does not require a value, so it can stay empty;
        // `self` is filled when the release starts.
        String a = imp("{'title':'CrtRules','scriptUsername':'nobody','scriptUserPassword':'pw','maxConcurrentReleases':1,'variables':[{@StringVariable','key':'none',"
                + "'requiresValue':false},{@StringVariable','key':'self'}],'phases':[{@Phase','tasks':[" + tasks.substring(1) + "]}]}");
        grant(a, "release#create");
        grant(b, "release#create");
        // Starting through REST sets `${self}` to the template's own id, so the fifth row points
        // the task at the template of its own release.
        String r = json(admin("POST", "/api/v1/templates/" + a + "/start", q("{'releaseTitle':'CrtRules1','variables':{'${self}':'" + a + "'}}"))).get("id").asText();
        var crts = release(r).getAllTasks();
        // Index i pairs each task with its rule row, because the tasks were added in table order.
        for (int i = 0; i < rules.length; i++) {
            String t = crts.get(i).getId();
            await(() -> !comments(t).isEmpty());
            assertEquals("Could not create the release: " + rules[i][2], comments(t));
            // Skipping the failed task lets the release move on to the next rule's task.
            done(SKIPPED, t);
        }
    }
}
