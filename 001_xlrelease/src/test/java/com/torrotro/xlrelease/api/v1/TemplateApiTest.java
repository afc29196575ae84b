/*
 * Exercises the template REST API end to end against the shared server, plus direct bean calls
 * made as a chosen user to check permission denials. Tests build templates from compact JSON with
 * single quotes, read them back, and often compare status and body as one string. The tests cover
 * create, update and delete, search with paging and depth, and copy. They also cover import with
 * upgrades and warnings for types no plugin defines, export to a zip and its upload back, the
 * order of import upgrades, variables, and values offered by scripts.
 */
package com.torrotro.xlrelease.api.v1;

import com.torrotro.deployit.plumbing.CurrentVersion;
import com.torrotro.deployit.security.PermissionDeniedException;
import com.torrotro.deployit.server.api.upgrade.Version;
import com.torrotro.xlplatform.upgrade.RepositoryVersionService;
import com.torrotro.xlrelease.config.XlrConfig;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.export.TemplateImportUpgrader;
import com.torrotro.xlrelease.export.TemplateImportUpgradesProvider;
import com.torrotro.xlrelease.json.CiJson;
import com.torrotro.xlrelease.upgrade.ImportUpgrade;
import com.torrotro.xlrelease.upgrade.UpgradeResult;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.function.Supplier;
import java.util.zip.ZipInputStream;

import com.fasterxml.jackson.databind.JsonNode;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

import static com.torrotro.xlrelease.TestServer.admin;
import static com.torrotro.xlrelease.TestServer.await;
import static com.torrotro.xlrelease.TestServer.bean;
import static com.torrotro.xlrelease.TestServer.json;
import static com.torrotro.xlrelease.TestServer.port;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.springframework.test.util.ReflectionTestUtils.setField;

class TemplateApiTest {

    /**
     * Import fixture in which the gone.* types are undefined and the demo.* types are defined, so
     * import upgrades or drops the gone.* parts and reports warnings. The title has a non-ASCII
     * letter, which the export must keep in the download name.
     */
    private static final String TEMPLATE = "{'title':'Importé','phases':[{'type':'xlrelease.Phase','title':'P','tasks':["
            + "{'type':'xlrelease.TaskGroup','tasks':[{'type':'xlrelease.ScriptTask'}]},"
            + "{'type':'xlrelease.CustomScriptTask','pythonScript':{'type':'demo.Greet'}},"
            + "{'type':'xlrelease.CustomScriptTask','title':'Gone','pythonScript':{'type':'gone.Task'}},"
            + "{'type':'xlrelease.CreateReleaseTask'}]}],'variables':[{'type':'xlrelease.StringVariable','key':'env',"
            + "'value':'dev'}],'extensions':[{'type':'gone.Dashboard','title':'D','rows':1,'columns':1,'tiles':[{'type':'demo.Tile'},"
            + "{'type':'gone.Tile','title':'T'}]}]}";

    // Single quotes stand for double ones.
    private static HttpResponse<String> api(String method, String path, String body) {
        // Paths are relative to /api/v1/templates/, and a null body stays null so no body is sent.
        return admin(method, "/api/v1/templates/" + path, body == null ? null : body.replace('\'', '"'));
    }

    private static JsonNode get(String path) {
        return json(api("GET", path, null));
    }

    private static String create(String path, String body) {
        // findValue searches the whole tree depth first, so the first id found is used whether the
        // answer is a single object or an import array.
        return json(api("POST", path, body)).findValue("id").asText();
    }

    // A template with a phase holding the task "Deploy ${env}", and the variable env.
    private static String template(String title) {
        return create("import", "{'title':'" + title + "','phases':[{'type':'xlrelease.Phase','tasks':[{'type':'xlrelease.Task','title':"
                + "'Deploy ${env}'}]}],'variables':[{'type':'xlrelease.StringVariable','key':'env','value':'dev'}]}");
    }

    private static String task(JsonNode template) {
        // The title of the first task in the first tasks array found, for example Deploy ${env}
        // for template().
        return template.findValue("tasks").get(0).get("title").asText();
    }

    private static <T> T as(String user, Supplier<T> call) {
        // Authenticates with only a user name, no credentials or authorities. The finally block
        // clears the context even when the call throws, so no identity stays on this thread.
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(user, null, List.of()));
        try {
            return call.get();
        } finally {
            SecurityContextHolder.clearContext();
        }
    }

    private static void denied(String user, Supplier<?> call) {
        // Passes only when the call throws PermissionDeniedException.
        assertThrows(PermissionDeniedException.class, () -> as(user, call));
    }

    private static void assertAnswer(String expected, HttpResponse<String> response) {
        // Joins status and body with a space, for example "400 Template title is mandatory", or
        // "204 " for an empty body.
        assertEquals(expected, response.statusCode() + " " + response.body());
    }

    @Test
    void createUpdateAndDelete() {
        String created = "{'title':'Created','status':'TEMPLATE','phases':[{'type':'xlrelease.Phase'}]}";
        JsonNode template = json(api("POST", "?folderId=Applications/FolderC", created));
        // Prints the id up to /Release, here the folder Applications/FolderC given as folderId,
        // followed by the phases array as returned, which is empty.
        assertEquals("Applications/FolderC []", template.get("id").asText().replaceAll("/Release.*", " ") + template.get("phases"));
        assertAnswer("400 Template title is mandatory", api("POST", "", created.replace("'title':'Created',", "")));
        assertAnswer("400 Only templates can be created", api("POST", "", created.replace("TEMPLATE", "PLANNED")));
        // A due date before the scheduled start is rejected.
        assertAnswer("400 Dates are not valid", api("POST", "", created.replace("'status'",
                "'scheduledStartDate':'2030-01-02T00:00:00Z','dueDate':'2030-01-01T00:00:00Z','status'")));
        // The bean checks permissions itself, so the user nobody, who has no grants, is denied.
        denied("nobody", () -> bean(TemplateApi.class).createTemplate(new Release(), null));

        String id = template("Update");
        // A partial update: title and description change, while the phase and its task stay as
        // they were.
        api("PUT", id, "{'title':'Updated','description':'new'}");
        JsonNode stored = get(id);
        assertEquals("Updated new Deploy ${env}", stored.get("title").asText() + " " + stored.get("description").asText() + " " + task(stored));
        // Java evaluates left to right, so DELETE answers 204 first and the GET after it finds
        // nothing, with 404.
        assertEquals("204 404", api("DELETE", id, null).statusCode() + " " + api("GET", id, null).statusCode());
    }

    @Test
    void searchAndGet() {
        // A title unique to each run, so the searches see only the templates made here.
        String title = "Search" + System.nanoTime();
        String first = create("", "{'title':'" + title + " 1','status':'TEMPLATE','tags':['x']}");
        String second = create("import", "{'title':'" + title + " 2','phases':[{'type':'xlrelease.Phase','tasks':[{'type':'xlrelease.Task','title':'T'}]}]}");
        // The search term is in lower case while the titles start with a capital, so the title
        // match ignores case.
        String search = "?title=" + title.toLowerCase();
        // Both templates match the title, only the first has tag x, and page 1 with one result per
        // page holds the second, so pages count from 0.
        assertEquals("[" + first + ", " + second + "][" + first + "][" + second + "]", get(search).findValuesAsText("id") + ""
                + get(search + "&tag=x").findValuesAsText("id") + get(search + "&page=1&resultsPerPage=1").findValuesAsText("id"));
        // More than 100 results per page is refused.
        assertEquals(400, api("GET", search + "&resultsPerPage=101", null).statusCode());
        // Depth controls nesting: by default the phases print as [], at depth 2 the phases appear
        // but their tasks are [], and at depth 3 the task title T shows.
        assertEquals("[] [] T", get(search).at("/1/phases") + " " + get(search + "&depth=2").at("/1/phases/0/tasks") + " " + task(get(search + "&depth=3")));

        // An unknown id gives 404 with that id in the message.
        assertAnswer("404 Release 'Applications/Release0' not found", api("GET", "Applications/Release0", null));
        denied("nobody", () -> bean(TemplateApi.class).getTemplate(first));
    }

    @Test
    void copy() {
        String id = template("Original");
        JsonNode copy = json(api("POST", id + "/copy", "{'title':'Copy','description':'copy'}"));
        // The copy has a new id, the given title and description, and the same task.
        assertEquals("Copy copy Deploy ${env} false", copy.get("title").asText() + " " + copy.get("description").asText() + " " + task(copy) + " "
                + copy.get("id").asText().equals(id));
        // An empty title counts as missing.
        assertAnswer("400 Template title is mandatory", api("POST", id + "/copy", "{'title':''}"));
    }

    @Test
    void importUpgradesWhatNoPluginDefines() {
        // Two copies of the fixture go into one folder, and the second result is checked along
        // with its three warnings.
        JsonNode result = json(api("POST", "import?folderId=Applications/FolderI", "[" + TEMPLATE + "," + TEMPLATE + "]")).get(1);
        JsonNode warnings = result.get("warnings");
        assertEquals("Applications/FolderI Importé 3", result.get("id").asText().replaceAll("/Release.*", " ") + result.get("title").asText() + " " + warnings.size());
        JsonNode template = get(result.get("id").asText());
        // After import, the gone.Task custom script task is a plain xlrelease.Task, gone.Dashboard
        // has become xlrelease.Dashboard and the gone.Tile tile is gone, while the demo types
        // remain.
        assertEquals("[xlrelease.Release, xlrelease.Phase, xlrelease.TaskGroup, xlrelease.ScriptTask, xlrelease.CustomScriptTask, demo.Greet, xlrelease.Task, "
                + "xlrelease.CreateReleaseTask, xlrelease.StringVariable, xlrelease.Dashboard, demo.Tile]", template.findValuesAsText("type").toString());
        JsonNode tasks = template.findValue("tasks");
        // The third task, the one titled Gone, is flagged as needing attention with the first
        // warning as its comment.
        assertEquals("ATTENTION_NEEDED " + warnings.get(0).asText(), tasks.at("/2/flagStatus").asText() + " " + tasks.at("/2/flagComment").asText());
        assertTrue(warnings.get(0).asText().startsWith("Task 'Gone' in Phase 'P'"));

        // A package from a data model version later than the running one is refused.
        assertAnswer("400 The package was exported from a later data model version '9.1' and cannot be imported on '" + CurrentVersion.get() + "'",
                api("POST", "import?version=9.1", TEMPLATE));
    }

    private static HttpResponse<byte[]> send(String path, byte[] upload) throws Exception {
        // Sends requests whose answer is kept as bytes, as the zip download and multipart upload
        // need.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port() + "/api/v1/templates/" + path));
        if (upload != null) {
            // With an upload this is a POST of a prebuilt multipart body with boundary b; without
            // one it stays the builder's default GET.
            request.header("Content-Type", "multipart/form-data; boundary=b").POST(HttpRequest.BodyPublishers.ofByteArray(upload));
        }
        // Adds a fixed Basic Authorization header.
        return HttpClient.newHttpClient().send(request.header("Authorization", "Basic YWRtaW46YWRtaW4=").build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    private static int exportDirectories() {
        // Counts the entries in target/work whose names start with export; list() returns null
        // when the directory is missing, and that counts as 0.
        String[] names = new File("target/work").list((dir, name) -> name.startsWith("export"));
        return names == null ? 0 : names.length;
    }

    @Test
    void exportToAnXlrThatUploadsBack() throws Exception {
        String id = create("import", TEMPLATE);
        // Counted before the export, so the test can check afterwards that the server removes its
        // temporary export directory.
        int directories = exportDirectories();
        HttpResponse<byte[]> export = send("zip/" + id, null);
        // The download name comes from the template title, non-ASCII letter included.
        assertEquals("[attachment; filename=\"Importé.xlr\"][application/zip]", export.headers().allValues("Content-Disposition") + ""
                + export.headers().allValues("Content-Type"));
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(export.body()));
        // Moves past the first entry onto the second, which must hold only the data model version
        // as JSON.
        zip.getNextEntry();
        zip.getNextEntry();
        assertEquals("{\"version\":\"" + CurrentVersion.get() + "\"}", new String(zip.readAllBytes()));
        // Removal happens after the response is sent, so it is awaited.
        await(() -> exportDirectories() == directories);

        ByteArrayOutputStream upload = new ByteArrayOutputStream();
        // Writes the same archive twice as parts named f with filename t.xlr, each followed by
        // CRLF, and then the closing boundary.
        for (int i = 0; i < 2; i++) {
            upload.write("--b\r\nContent-Disposition: form-data; name=f; filename=t.xlr\r\n\r\n".getBytes());
            upload.write(export.body());
            upload.write("\r\n".getBytes());
        }
        upload.write("--b--".getBytes());
        String imported = CiJson.mapper().readTree(send("import", upload.toByteArray()).body()).get(1).get("id").asText();
        String ids = "Applications[^\"]*";
        // Every string starting with Applications is stripped, since the imported copy has new
        // ids; the rest of the JSON must match exactly.
        assertEquals(get(id).toString().replaceAll(ids, ""), get(imported).toString().replaceAll(ids, ""));

        String release = create(id + "/create", "{'releaseTitle':'R'}");
        // A release is refused with a plain-text message, and no export directory is left behind.
        assertEquals("Only templates can be exported.", new String(send("zip/" + release, null).body()));
        assertEquals(directories, exportDirectories());
    }

    private static ImportUpgrade upgrade(String version) {
        // Every method of the mock answers this way: getUpgradeVersion returns the given version,
        // and any other call returns a result of true with the version as its single warning,
        // which records which upgrades ran.
        return mock(ImportUpgrade.class, call -> call.getMethod().getName().equals("getUpgradeVersion") ? Version.valueOf("xl-release", version)
                : new UpgradeResult(true, List.of(version)));
    }

    @Test
    void upgradesNewerThanThePackageRunInVersionOrder() throws Exception {
        // getUpgrades is overridden to return four upgrades out of order, so the null passed to
        // the provider is never used.
        TemplateImportUpgrader upgrader = new TemplateImportUpgrader(new TemplateImportUpgradesProvider(null) {
            @Override
            public List<ImportUpgrade> getUpgrades() {
                return List.of(upgrade("1.0"), upgrade("0.8"), upgrade("0.10"), upgrade("0.5"));
            }
        }, new RepositoryVersionService());
        // From a package at 0.8, only newer upgrades run, in version order: 0.10 sorts after 0.8
        // because 10 > 8 as numbers, while 0.5 and 0.8 itself are skipped.
        assertEquals(List.of("0.10", "1.0"), upgrader.upgrade(new JSONObject("{}"), "0.8").getWarnings());
        // A package at the current version runs none of the four upgrades.
        assertEquals(List.of(), upgrader.upgrade(new JSONObject("{}"), CurrentVersion.get()).getWarnings());
    }

    private static String body(String id) {
        return api("GET", id, null).body();
    }

    private static String uses(String template) {
        // Gives the first task title, then the variable keys, for example Deploy ${env} [env].
        return task(get(template)) + " " + get(template + "/variables").findValuesAsText("key");
    }

    @Test
    void variables() {
        String template = template("Variables");
        String variables = template + "/variables";
        // template() makes one variable, env, so the first id found is its id.
        String env = get(variables).findValue("id").asText();
        String other = create(variables, "{'type':'xlrelease.StringVariable','key':'other','requiresValue':false}");
        // A second variable with an existing key is refused.
        assertAnswer("400 A variable with key 'env' already exists", api("POST", variables, "{'key':'env','type':'xlrelease.StringVariable'}"));
        // env is used in the task title and other is not.
        assertEquals("true false", body(env + "/used") + " " + body(other + "/used"));

        api("PUT", other, "{'type':'xlrelease.StringVariable','key':'other','value':'changed'}");
        assertEquals("changed", get(other).get("value").asText());
        VariableComponent component = bean(VariableComponent.class);
        // stranger has no team on the template and is denied; viewer, with template#view, may read
        // a variable but not update them.
        denied("stranger", () -> component.getVariable(other));
        api("POST", template + "/teams", "[{'teamName':'Viewers','members':['viewer'],'permissions':['template#view']}]");
        denied("viewer", () -> component.updateVariables(template, List.of()));
        assertEquals("changed", as("viewer", () -> component.getVariable(other)).getValue());

        // Replacing env with ${other} rewrites the task title and removes env, leaving only other.
        assertEquals(204, api("POST", env + "/replace", "{'variable':'${other}'}").statusCode());
        assertEquals("Deploy ${other} [other]", uses(template));
        // Replacing other with a plain value inlines it into the title and removes the variable,
        // leaving none.
        api("POST", other + "/replace", "{'value':'prod'}");
        assertEquals("Deploy prod []", uses(template));
        // The PUT answers with the variable list, whose first id is the id of a.
        String all = json(api("PUT", variables, "[{'type':'xlrelease.StringVariable','key':'a'}]")).findValue("id").asText();
        // Deleting a answers 204, leaves the list empty and gives 404 for its id.
        assertEquals("204 [] 404", api("DELETE", all, null).statusCode() + " " + body(variables) + " " + api("GET", all, null).statusCode());
    }

    @Test
    void possibleValuesFromAScript() throws Exception {
        String template = template("Value providers") + "/variables";
        // %1$s reuses the first argument, so the key also becomes the provider prefix, for example
        // key v with prefix v.
        String provider = "{'type':'xlrelease.StringVariable','key':'%s','valueProvider':{'type':'demo.Choices','prefix':'%1$s'}}";
        // With prefix v, demo.Choices offers v1 and v2.
        assertEquals("[\"v1\",\"v2\"]", body(create(template, String.format(provider, "v")) + "/possibleValues"));
        // With prefix fail, the endpoint answers 204 with no body.
        assertAnswer("204 ", api("GET", create(template, String.format(provider, "fail")) + "/possibleValues", null));

        // Read once at start, the timeout is shortened for the slow script.
        XlrConfig config = bean(XlrConfig.class);
        // The saved settings are restored in finally, so later tests keep the normal timeout.
        XlrConfig.TimeoutSettings saved = config.timeoutSettings();
        // Only the first timeout is replaced, by one second, and the failure handler timeout is
        // kept.
        setField(config, "timeoutSettings", new XlrConfig.TimeoutSettings(Duration.ofSeconds(1), saved.failureHandlerTimeout()));
        try {
            // The slow provider runs past the one-second limit and yields an empty list rather
            // than an error.
            assertEquals("[]", body(create(template, String.format(provider, "slow")) + "/possibleValues"));
            // A template with a script user but no script password gets 204 with no body from the
            // provider endpoint.
            String noPassword = create("import", "{'title':'No password','scriptUsername':'admin'}") + "/variables";
            assertAnswer("204 ", api("GET", create(noPassword, String.format(provider, "v")) + "/possibleValues", null));
        } finally {
            setField(config, "timeoutSettings", saved);
        }
    }
}
