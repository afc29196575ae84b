package com.torrotro.xlrelease.api.v1;

import com.codahale.metrics.annotation.Timed;
import com.google.common.base.Preconditions;
import com.torrotro.deployit.core.rest.resteasy.Workdir;
import com.torrotro.deployit.plumbing.id.IdParam;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.deployit.repository.WorkDirContext;
import com.torrotro.xlplatform.documentation.PublicApi;
import com.torrotro.xlplatform.documentation.PublicApiMember;
import com.torrotro.xlplatform.documentation.ShowOnlyPublicApiMembers;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.api.ApiService;
import com.torrotro.xlrelease.api.internal.UploadResource;
import com.torrotro.xlrelease.api.v1.forms.CopyTemplate;
import com.torrotro.xlrelease.api.v1.forms.CreateRelease;
import com.torrotro.xlrelease.api.v1.forms.StartRelease;
import com.torrotro.xlrelease.api.v1.forms.VariableOrValue;
import com.torrotro.xlrelease.api.v1.views.TeamView;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.export.TemplateExporter;
import com.torrotro.xlrelease.export.TemplateImporter;
import com.torrotro.xlrelease.repository.CiHelper;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.query.ResolveOptions;
import com.torrotro.xlrelease.rest.AllCILevels;
import com.torrotro.xlrelease.search.ReleaseSearchResult;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.service.ReleaseSearchService;
import com.torrotro.xlrelease.service.ReleaseService;
import com.torrotro.xlrelease.service.TeamService;
import com.torrotro.xlrelease.user.User;
import com.torrotro.xlrelease.views.ImportResult;
import com.torrotro.xlrelease.views.TemplateFilters;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.fileupload.FileUploadException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

import static com.torrotro.deployit.checks.Checks.checkArgument;
import static com.torrotro.xlrelease.api.utils.ResponseHelper.streamFile;
import static com.torrotro.xlrelease.security.XLReleasePermissions.CREATE_TEMPLATE;
import static com.torrotro.xlrelease.security.XLReleasePermissions.EDIT_TEMPLATE;
import static com.torrotro.xlrelease.security.XLReleasePermissions.getTemplatePermissions;

@Path("/api/v1/templates")
@AllCILevels
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
@Controller
@PublicApi
@ShowOnlyPublicApiMembers
public class TemplateApi implements ApiService {

    public static final String SERVICE_NAME = "templateApi";
    private static final String XLR_EXTENSION = ".xlr";
    private static final String APPLICATION_ZIP_MEDIA_TYPE = "application/zip";

    private final ReleaseActorService releaseActorService;
    private final PermissionChecker permissions;
    private final ReleaseService releaseService;
    private final ReleaseSearchService releaseSearchService;
    private final TemplateImporter templateImporter;
    private final UploadResource uploadResource;
    private final VariableComponent variableComponent;
    private final TeamFacade teamFacade;
    private final TeamService teamService;
    private final TemplateExporter templateExporter;

    @Override
    public String serviceName() {
        return SERVICE_NAME;
    }

    @Autowired
    public TemplateApi(ReleaseActorService releaseActorService,
                       PermissionChecker permissions,
                       ReleaseService releaseService,
                       ReleaseSearchService releaseSearchService,
                       TemplateImporter templateImporter,
                       UploadResource uploadResource,
                       VariableComponent variableComponent,
                       TeamFacade teamFacade,
                       TeamService teamService,
                       TemplateExporter templateExporter) {
        this.releaseActorService = releaseActorService;
        this.permissions = permissions;
        this.releaseService = releaseService;
        this.releaseSearchService = releaseSearchService;
        this.templateImporter = templateImporter;
        this.uploadResource = uploadResource;
        this.variableComponent = variableComponent;
        this.teamFacade = teamFacade;
        this.teamService = teamService;
        this.templateExporter = templateExporter;
    }

    /**
     * Searches templates by title and tags, one page at a time.
     *
     * @param title return only templates matching this title
     * @param tags return only templates with these tags
     * @param page the page to return
     * @param resultsPerPage the number of results per page, at most 100
     * @param depth the depth of the search
     * @return the templates found on the requested page.
     */
    @GET
    @PublicApiMember
    @Timed
    public List<Release> getTemplates(@QueryParam("title") String title, @QueryParam("tag") List<String> tags, @DefaultValue("0")@QueryParam("page") Long page, @DefaultValue("100")@QueryParam("resultsPerPage") Long resultsPerPage, @DefaultValue("1") @QueryParam("depth") Integer depth) {
        // Only the upper bound is enforced here. The default of 100 sits exactly at the limit, and
        // page and depth are passed through unchecked.
        checkArgument(resultsPerPage <= 100, "Number of results per page cannot be more than 100");
        TemplateFilters templateFilters = new TemplateFilters();
        templateFilters.setTitle(title);
        templateFilters.setTags(tags);
        ReleaseSearchResult searchResult = releaseSearchService.searchTemplates(templateFilters, page, resultsPerPage, depth);
        return searchResult.getReleases();
    }

    /**
     * Searches templates by title only, returning the first page of at most 100 results.
     */
    @PublicApiMember
    @Timed
    public List<Release> getTemplates(@QueryParam("title") String filter) {
        // Uses the same values as the REST defaults: no tags, page 0, 100 results and depth 1.
        return getTemplates(filter, null, 0L, 100L, 1);
    }

    /**
     * Updates a template with the properties of the given release object, after checking edit permission.
     *
     * @param release containing the new properties.
     * @return the updated template.
     */
    @PUT
    @Path("/{templateId:.*Release[^/]*}")
    @PublicApiMember
    @Timed
    public Release updateTemplate(@PathParam("templateId") String templateId, Release release) {
        // Edit permission on the template is checked before the update is sent to the actor
        // service.
        permissions.checkEdit(templateId);
        return this.releaseActorService.updateTemplate(templateId, release);
    }

    @PublicApiMember
    @Timed
    public Release updateTemplate(Release release) {
        // The template id is taken from the release body, not from a path.
        return updateTemplate(release.getId(), release);
    }

    /**
     * Creates a template from a release object. Child CIs are stripped before creation. Fails if the passed release
     * does not have a title, has invalid start dates or is not a template.
     *
     * @param release object containing all the properties.
     * @param containerId of the container where the template should be created.
     * @return the new template.
     */
    @POST
    @PublicApiMember
    @Timed
    public Release createTemplate(Release release, @QueryParam("folderId") String containerId) {
        checkTemplatePermissions(containerId);
        // Children are stripped before validation, so the checks below and the created template
        // see only the release's own fields. The folder permission is checked before anything
        // else.
        CiHelper.stripChildrenCis(release);
        checkArgument(release.hasTitle(), "Template title is mandatory");
        checkArgument(release.hasValidStartDates(), "Dates are not valid");
        checkArgument(release.isTemplate(), "Only templates can be created");
        return releaseService.createTemplate(release, containerId);
    }

    /**
     * Imports a template or list of templates.
     *
     * @param content content as a string
     * @param containerId of the container where the template should be created.
     * @param version the version of the imported content
     * @return the results of the import
     */
    @POST
    @Path("/import")
    @Consumes(MediaType.APPLICATION_JSON)
    @PublicApiMember
    @Timed
    public List<ImportResult> importTemplate(String content, @QueryParam("folderId") String containerId,
                                             @QueryParam("version") String version) {
        InputStream input = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
        checkTemplatePermissions(containerId);
        return templateImporter.importReleaseStream(input, true, containerId, version);
    }

    // Imports with no version given.
    @PublicApiMember
    @Timed
    public List<ImportResult> importTemplate(String content, @QueryParam("folderId") String containerId) {
        return importTemplate(content, containerId, null);
    }

    /**
     * Imports a template or list of templates uploaded as files.
     *
     * @param request   Request containing the uploaded templates.
     * @param containerId of the container where the template should be created.
     * @return the results of the import for each of the file.
     */
    @POST
    @Path("/import")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Timed
    public List<ImportResult> importTemplateAsXlr(@Context HttpServletRequest request, @QueryParam("folderId") String containerId) throws IOException, FileUploadException {
        return uploadResource.importTemplates(request, containerId);
    }

    /**
     * Gets the template with the supplied ID, after checking view permission.
     *
     * @param releaseId the ID of the release.
     * @return the template.
     */
    @GET
    @Path("/{templateId:.*Release[^/]*}")
    @PublicApiMember
    @Timed
    public Release getTemplate(@PathParam("templateId") String releaseId) {
        // The template is loaded before the check because checkView takes the release object
        // rather than its id.
        Release release = releaseService.findById(releaseId);
        permissions.checkView(release);
        return release;
    }

    /**
     * Deletes the template with the supplied ID.
     *
     * @param releaseId the ID of the release to delete.
     */
    @DELETE
    @Path("/{templateId:.*Release[^/]*}")
    @PublicApiMember
    @Timed
    public void deleteTemplate(@PathParam("templateId") String releaseId) {
        // Deleting requires both the global CREATE_TEMPLATE permission and edit rights on this
        // template.
        permissions.check(CREATE_TEMPLATE);
        permissions.checkEdit(releaseId);
        this.releaseActorService.deleteTemplate(releaseId);
    }

    /**
     * Creates a release from a template. The release title is mandatory.
     *
     * @param templateId     id of the template
     * @param createRelease  release.
     * @return the created release
     */
    @POST
    @Path("/{templateId:.*Release[^/]*}/create")
    @PublicApiMember
    @Timed
    public Release create(@PathParam("templateId") String templateId, CreateRelease createRelease) {
        // With a folder id, the caller must be allowed to create releases in that folder. Without
        // one, the caller must be allowed to create releases from the template. In both cases the
        // template must also be viewable.
        if (createRelease.getFolderId() != null) {
            permissions.checkIsAllowedToCreateReleaseInFolder(createRelease.getFolderId());
        } else {
            permissions.checkIsAllowedToCreateReleaseFromTemplate(templateId);
        }
        permissions.checkIsAllowedToViewTemplate(templateId);
        // The title is checked only after the permission checks, so a caller without access gets a
        // permission failure rather than a validation message.
        checkArgument(createRelease.getReleaseTitle() != null, "Release title is mandatory");
        return releaseService.createFromTemplate(templateId, createRelease);
    }

    /**
     * Creates a release from a template and starts it.
     *
     * @param templateId     id of the template
     * @param startRelease   release.
     * @return the new release.
     */
    @POST
    @Path("/{templateId:.*Release[^/]*}/start")
    @PublicApiMember
    @Timed
    public Release start(@PathParam("templateId") String templateId, StartRelease startRelease) {
        // Goes through create so that the same permission and title checks apply before anything
        // is started. The release is then started under the authenticated user.
        Release release = create(templateId, startRelease);
        return releaseActorService.startRelease(release.getId(), User.AUTHENTICATED_USER, true);
    }

    // VARIABLES

    @GET
    @Path("/{templateId:.*Release[^/]*}/variables")
    @PublicApiMember
    @Timed
    public List<Variable> getVariables(@PathParam("templateId") String templateId) {
        return variableComponent.getVariables(templateId);
    }

    // Variable routes match ids whose last path segment starts with "Variable". Template routes
    // match a last segment starting with "Release".
    @GET
    @Path("/{variableId:.*/Variable[^/]*}")
    @PublicApiMember
    @Timed
    public Variable getVariable(@PathParam("variableId") String variableId) {
        return this.variableComponent.getVariable(variableId);
    }

    @GET
    @Path("/{variableId:.*/Variable[^/]*}/possibleValues")
    @PublicApiMember
    @Timed
    public Collection<Object> getVariablePossibleValues(@PathParam("variableId") String variableId) {
        return this.variableComponent.getVariablePossibleValues(variableId);
    }

    @GET
    @Path("/{variableId:.*/Variable[^/]*}/used")
    @PublicApiMember
    @Timed
    public Boolean isVariableUsed(@PathParam("variableId") String variableId) {
        return this.variableComponent.isVariableUsed(variableId);
    }

    @POST
    @Path("/{variableId:.*/Variable[^/]*}/replace")
    @PublicApiMember
    @Timed
    public void replaceVariable(@PathParam("variableId")String variableId, VariableOrValue variableOrValue) {
        this.variableComponent.replaceVariable(variableId, variableOrValue);
    }

    @DELETE
    @Path("/{variableId:.*/Variable[^/]*}")
    @PublicApiMember
    @Timed
    public void deleteVariable(@PathParam("variableId")String variableId) {
        this.variableComponent.deleteVariable(variableId);
    }

    @POST
    @Path("/{templateId:.*Release[^/]*}/variables")
    @PublicApiMember
    @Timed
    public Variable createVariable(@PathParam("templateId") String templateId, com.torrotro.xlrelease.api.v1.forms.Variable variable) {
        return variableComponent.createVariable(templateId, variable);
    }

    // The path parameter is named releaseId but is bound to templateId, and it follows the same
    // pattern as the other template routes.
    @PUT
    @Path("/{releaseId:.*Release[^/]*}/variables")
    @PublicApiMember
    @Timed
    public List<Variable> updateVariables(@PathParam("releaseId") String templateId, List<Variable> variables) {
        return variableComponent.updateVariables(templateId, variables);
    }

    @PUT
    @Path("/{variableId:.*/Variable[^/]*}")
    @Timed
    public Variable updateVariable(@PathParam("variableId") String variableId, Variable variable) {
        return this.variableComponent.updateVariable(variableId, variable);
    }

    // Uses the id carried by the variable itself, so the variable must have its id set.
    @PublicApiMember
    @Timed
    public Variable updateVariable(Variable variable) {
        return this.variableComponent.updateVariable(variable.getId(), variable);
    }

    // PERMISSIONS
    @GET
    @Path("/permissions")
    @PublicApiMember
    @Timed
    public List<String> getPermissions() {
        return getTemplatePermissions();
    }

    @GET
    @Path("/{templateId:.*Release[^/]*}/teams")
    @PublicApiMember
    @Timed
    public List<TeamView> getTeams(@PathParam("templateId")String templateId) {
        return teamFacade.getTeams(templateId);
    }

    @POST
    @Path("/{templateId:.*Release[^/]*}/teams")
    @PublicApiMember
    @Timed
    public List<TeamView> setTeams(@PathParam("templateId")String templateId, List<TeamView> teamDtos) {
        return teamFacade.setTeams(templateId, teamDtos);
    }

    //-- Exporting Functionality

    @GET
    @Workdir(prefix = "export")
    @Path("zip/{templateId:.*Release[^/]*}")
    @PublicApiMember
    @Timed
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response exportTemplateToZip(@PathParam("templateId") @IdParam String templateId) {
        permissions.checkView(templateId);
        // The work directory is fetched here, while the request is still being handled, because
        // the streaming callback below runs only after this method has returned the response.
        WorkDir workDir = WorkDirContext.get();
        Release release = releaseService.findById(templateId);
        // Views of releases pass the permission check too, so this rejects anything that is not a
        // template before any export work starts.
        Preconditions.checkArgument(release.isTemplate(), "Only templates can be exported.");
        // Teams are attached and unneeded fields removed before the callback is built, because the
        // callback serializes this same release object later, while the response is written.
        teamService.decorateWithEffectiveTeams(release);
        releaseService.decorateRemovingUnnecessaryFields(release);
        // the work directory is removed once the export has been streamed
        StreamingOutput streamingOutput = output -> {
            try {
            templateExporter.exportTemplate(release, output);
            } finally {
                // Deletion sits in finally so that the directory is removed even when the export
                // fails partway through writing the stream.
                workDir.delete();
            }
        };

        // The download name is the title plus the extension. For example, a template titled
        // "Deploy" is exported as "Deploy.xlr".
        String fileName = release.getTitle() + XLR_EXTENSION;

        return streamFile(fileName, streamingOutput, APPLICATION_ZIP_MEDIA_TYPE);
    }

    /**
     * Copy a template from a given template ID and give title and description.
     *
     * @param fromTemplateId the template to copy
     * @param copyTemplate  information to copy the template
     * @return the created template
     */
    @POST
    @Timed
    @Path("/{templateId:.*Release[^/]*}/copy")
    public Release copyTemplate(@PathParam("templateId") String fromTemplateId, CopyTemplate copyTemplate) {
        // The title is validated before the source template is looked up.
        Preconditions.checkArgument(copyTemplate.hasTitle(), "Template title is mandatory");
        // A minimal resolve is enough because only the template's id is used after this point.
        Release fromTemplate = releaseService.findById(fromTemplateId, ResolveOptions.MINIMAL());
        // A template in the root folder has no folder to check, so null is passed and only the
        // global CREATE_TEMPLATE permission applies. Otherwise EDIT_TEMPLATE is checked on the
        // folder that holds the source template.
        checkTemplatePermissions(Ids.isInRootFolder(fromTemplate.getId()) ? null : Ids.findFolderId(fromTemplate.getId()));
        return releaseService.copyTemplate(fromTemplate.getId(), copyTemplate.getTitle(), copyTemplate.getDescription());
    }

    /**
     * @param fromTemplateId from which template should we create a copy
     * @param title title of the newly created template
     * @param description description of the newly created template
     * @return newly created template
     */
    @Timed
    @PublicApiMember
    public Release copyTemplate(String fromTemplateId, String title, String description) {
        CopyTemplate copyTemplate = new CopyTemplate();
        copyTemplate.setTitle(title);
        copyTemplate.setDescription(description);
        // Delegates to the REST method so that the title and folder permission checks still apply.
        return copyTemplate(fromTemplateId, copyTemplate);
    }

    // Chooses the permission for creating or copying templates. A null folder id, as judged by
    // Ids.isNullId, requires the global CREATE_TEMPLATE. Any other id requires EDIT_TEMPLATE on
    // that folder.
    private void checkTemplatePermissions(String folderId) {
        if (Ids.isNullId(folderId))
            permissions.check(CREATE_TEMPLATE);
        else
            permissions.check(EDIT_TEMPLATE, folderId);
    }
}
