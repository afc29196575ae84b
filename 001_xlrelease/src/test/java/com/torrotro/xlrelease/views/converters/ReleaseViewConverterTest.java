/*
 * Tests ReleaseViewConverter and DependencyViewConverter against one release built once for the
 * whole class. @BeforeAll imports a template and starts a release from it with v set to "two". It
 * then fails the Leaf task and reloads the release into a static field, together with the
 * dashboard extension's name. The tests read full, search, overview and dependency views from that
 * release. The depth argument of each call decides how much the view carries: at depth 1 no
 * current phase, at 2 the current phase and tasks but no phases, at 3 the phases.
 */
package com.torrotro.xlrelease.views.converters;

import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.api.internal.InternalMetadataDecoratorService;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.search.ReleaseSearchResult;
import com.torrotro.xlrelease.service.ReleaseService;
import com.torrotro.xlrelease.user.User;
import com.torrotro.xlrelease.views.TaskFullView;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.torrotro.xlrelease.TestServer.admin;
import static com.torrotro.xlrelease.TestServer.bean;
import static com.torrotro.xlrelease.TestServer.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

class ReleaseViewConverterTest {
    /**
     * The random title keeps this release and its template apart from others on the shared server.
     */
    private static final String TITLE = "Views " + UUID.randomUUID();
    private static Release release;
    private static String dashboard;

    // Started from an imported template: the leaf of the group runs and is failed; the custom task waits in P2.
    @BeforeAll
    static void startRelease() {
        // The JSON is written with single quotes, turned into double quotes before sending. The
        // import answers with a list whose first element holds the template id. Leaf is the only
        // task with a due date, which is past, and it sits inside group S inside group G.
        String template = json(admin("POST", "/api/v1/templates/import", ("{'type':'xlrelease.Release','title':'T " + TITLE
                + "','status':'TEMPLATE','owner':'admin','scriptUsername':'admin','plannedDuration':90,'phases':["
                + "{'type':'xlrelease.Phase','title':'P1 ${v}','tasks':[{'type':'xlrelease.TaskGroup','title':'G','failuresCount':5,'tasks':["
                + "{'type':'xlrelease.TaskGroup','title':'S','tasks':[{'type':'xlrelease.Task','title':'Leaf','dueDate':'2020-01-01T00:00:00Z'}]},"
                + "{'type':'xlrelease.Task','title':'After'}]},{'type':'xlrelease.Task','title':'F','flagStatus':'ATTENTION_NEEDED'}]},"
                + "{'type':'xlrelease.Phase','title':'P2','tasks':[{'type':'xlrelease.CustomScriptTask','title':'Hi ${v}','pythonScript':{'type':'demo.Greet'}}]}],"
                + "'variables':[{'type':'xlrelease.StringVariable','key':'v','value':'one'}],'extensions':[{'type':'xlrelease.Dashboard'}]}")
                .replace('\'', '"'))).get(0).get("id").asText();
        // Start-time variables override the template's "one" for ${v}.
        String id = json(admin("POST", "/api/v1/templates/" + template + "/start",
                "{\"releaseTitle\":\"" + TITLE + "\",\"variables\":{\"${v}\":\"two\"}}")).get("id").asText();
        // The started release has its own task ids, so Leaf is looked up by title.
        String leaf = bean(ReleaseService.class).findById(id).getAllTasks().stream()
                .filter(t -> t.getTitle().equals("Leaf")).findFirst().orElseThrow().getId();
        bean(ReleaseActorService.class).failTask(leaf, "broken", User.SYSTEM, scala.Option.empty());
        release = bean(ReleaseService.class).findById(id);
        // The bare name, not the full id, is the key of the extensions maps in the views below.
        dashboard = Ids.getName(release.getExtensions().get(0).getId());
    }

    @Test
    void fullViewGrowsWithDepthAndFlattensTheCurrentGroup() {
        bean(InternalMetadataDecoratorService.class).decorate(release, List.of("security"));
        // Points at a task under the origin template, so the started-from title resolves to "T " +
        // TITLE.
        release.setStartedFromTaskId(release.getOriginTemplateId() + "/Phase1/Task1");
        ReleaseViewConverter converter = bean(ReleaseViewConverter.class);
        // Of the requested synthetic properties, only abortOnFailure appears in the map below.
        var view = converter.toFullView(release, List.of(), List.of("abortOnFailure", "none"), List.of(dashboard), 1);
        assertEquals("admin", view.getOwner().getUsername());
        assertEquals("admin", view.getScriptUsername().getUsername());
        assertEquals("T " + TITLE, view.getOriginTemplateTitle());
        assertEquals("T " + TITLE, view.getStartedFromTaskReleaseTitle());
        assertEquals("ATTENTION_NEEDED", view.getReleaseFlag().getStatus().name());
        assertNotNull(view.getSecurity());
        // The template's plannedDuration of 90 comes back multiplied by 1000.
        assertEquals(90_000L, view.getPlannedDuration());
        assertEquals(Map.of("abortOnFailure", false), view.getSyntheticProperties());
        assertNull(view.getCurrentPhase());

        view = converter.toFullView(release, List.of(), List.of(), List.of(dashboard), 2);
        // Unlike the dependency node's "P1 two", this title keeps ${v} unreplaced.
        assertEquals("P1 ${v}", view.getCurrentPhase());
        // Only the running leaf counts as current, titled with its enclosing groups: G, then S,
        // then Leaf.
        assertEquals(List.of("G / S / Leaf"), view.getCurrentSimpleTasks().stream().map(TaskFullView::getTitle).toList());
        assertEquals("two", view.getVariables().get("${v}"));
        assertEquals("xlrelease.Dashboard", view.getExtensions().get(dashboard).getType());
        assertNull(view.getPhases());

        // The page value comes from the search result's 7. At depth 3 each release in the list
        // carries its phases and attachments.
        var search = converter.toSearchView(new ReleaseSearchResult(List.of(release), 7L), List.of(), List.of(), 3, List.of());
        assertEquals(7L, search.getPage());
        assertEquals(2, search.getReleases().get(0).getPhases().size());
        assertNotNull(search.getReleases().get(0).getAttachments());
    }

    @Test
    void overviewCountsLeafFailuresFlagsAndDelays() {
        ReleaseViewConverter converter = bean(ReleaseViewConverter.class);
        // Depth 1 leaves variables out, while the overview search at depth 2 fills them and the
        // extensions but still not the phases.
        assertNull(converter.toOverviewView(release, List.of(), List.of(), 1).getVariables());
        var search = converter.toOverviewSearchView(new ReleaseSearchResult(List.of(release), 3L), List.of(), 2, List.of(dashboard));
        assertEquals(3L, search.getPage());
        assertEquals("two", search.getReleases().get(0).getVariables().get("${v}"));
        assertNotNull(search.getReleases().get(0).getExtensions().get(dashboard));
        assertNull(search.getReleases().get(0).getPhases());

        var phases = converter.toOverviewView(release, List.of(), List.of(), 3).getPhases();
        var phase = phases.get(0);
        // The counts are one each in P1: Leaf failed, F flagged, and one delayed task. Group G's
        // failuresCount of 5 does not raise the failure count.
        assertEquals(List.of(1, 1, 1), List.of(phase.getTaskFailureCount(), phase.getTaskFlaggedCount(), phase.getTaskDelayCount()));
        assertEquals("#9966cc", phases.get(1).getTasks().get(0).getColor());
    }

    @Test
    void dependencyNodesFollowTheIdsWithVariablesReplaced() {
        String phase = release.getPhases().get(0).getId();
        String task = release.getPhases().get(1).getTasks().get(0).getId();
        // The nodes come back in the order of the ids: the task, then the release, then the phase.
        // Titles have ${v} replaced by "two".
        var nodes = bean(DependencyViewConverter.class).toDependencyNodes(List.of(task, release.getId(), phase), List.of(), List.of());
        assertEquals("Hi two", nodes.get(0).getTaskTitle());
        assertEquals("P2", nodes.get(0).getPhaseTitle());
        assertEquals("#9966cc", nodes.get(0).getTaskColor());
        assertEquals(2, nodes.get(1).getRelease().getPhases().size());
        assertEquals("P1 two", nodes.get(2).getPhaseTitle());
    }
}
