/*
 * Reads, creates, copies, updates and deletes releases and templates in the release repository,
 * keeping teams in step through the team service. A release made from a template is built by
 * newReleaseFrom, which copies the template, sets it to planned, gives it new ids and dates, and
 * copies its teams. The caller then adjusts the copy, and store encrypts and saves it. Templates
 * being copied are read minimally, and every create or update returns a fresh decorated read.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.xlrelease.api.v1.forms.CreateRelease;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.json.CiJson;
import com.torrotro.xlrelease.repository.CommentRepository;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.ReleaseRepository;
import com.torrotro.xlrelease.repository.query.ResolveOptions;
import com.torrotro.xlrelease.script.EncryptionHelper;
import com.torrotro.xlrelease.user.User;
import com.torrotro.xlrelease.variable.VariableHelper;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

import static com.google.common.base.Preconditions.checkArgument;

/**
 * Reads and creates releases and templates. Releases are read with their comments and attachments unless a minimal
 * read is asked for.
 */
@Service
public class ReleaseService {

    /**
     * Properties that belong to one release's run, not to what a template or a copy hands on.
     */
    private static final Set<String> TEMPLATE_STATE = Set.of("id", "status", "phases", "variables", "attachments", "extensions", "teams");

    private final ReleaseRepository releaseRepository;
    private final CiIdService ciIdService;
    private final CommentRepository commentRepository;
    private final AttachmentService attachmentService;
    private final TeamService teamService;

    public ReleaseService(ReleaseRepository releaseRepository, CiIdService ciIdService, CommentRepository commentRepository,
                          AttachmentService attachmentService, TeamService teamService) {
        this.releaseRepository = releaseRepository;
        this.ciIdService = ciIdService;
        this.commentRepository = commentRepository;
        this.attachmentService = attachmentService;
        this.teamService = teamService;
    }

    public Release findById(String releaseId) {
        return findById(releaseId, ResolveOptions.WITH_DECORATIONS());
    }

    public Release findById(String releaseId, ResolveOptions resolveOptions) {
        Release release = releaseRepository.findById(releaseId);
        // Decorating adds comments to each task and attachments to the release; a minimal read
        // skips both.
        if (resolveOptions.isDecorate()) {
            release.getAllTasks().forEach(commentRepository::decorate);
            attachmentService.decorate(release);
        }
        return release;
    }

    public boolean exists(String releaseId) {
        return releaseRepository.exists(releaseId);
    }

    /**
     * Releases are not archived apart here, so this finds every release.
     */
    public Release findByIdIncludingArchived(String releaseId) {
        return findById(releaseId);
    }

    /**
     * Returns at most limit releases whose root is the given release, skipping templates and
     * defunct releases, in the order the repository gives them.
     */
    public List<Release> findSpawnedReleases(String rootReleaseId, int limit) {
        return releaseRepository.findAll().stream()
                .filter(release -> rootReleaseId.equals(release.getRootReleaseId()) && !release.isTemplate() && !release.isDefunct())
                .limit(limit)
                .collect(Collectors.toList());
    }

    public void update(Release release) {
        releaseRepository.update(release);
    }

    public Release createTemplate(Release release, String folderId) {
        // A null folder id puts the template under the root.
        ciIdService.assignNewIds(release, Ids.isNullId(folderId) ? Ids.ROOT : folderId);
        // Encryption runs before the create, so secret values are stored encrypted.
        EncryptionHelper.encrypt(release);
        releaseRepository.create(release);
        return findById(release.getId());
    }

    public Release createFromTemplate(String templateId, CreateRelease createRelease) {
        // The template is read without decorations, so its comments and attachments are not part
        // of the copy.
        Release release = newReleaseFrom(findById(templateId, ResolveOptions.MINIMAL()), createRelease.getFolderId());
        release.setTitle(createRelease.getReleaseTitle());
        Map<String, Variable> variables = release.getVariablesByKeys();
        createRelease.getVariables().forEach((key, value) -> {
            // Keys are stripped of variable syntax, so a key may be given with or without it. A
            // key that is not a template variable fails with IllegalArgumentException.
            Variable variable = variables.get(VariableHelper.withoutVariableSyntax(key));
            checkArgument(variable != null, "Variable '%s' is not a variable of the template", key);
            variable.setUntypedValue(value);
        });
        return store(release);
    }

    /**
     * Creates a release from the template, taking the plain properties and variable values of the given release.
     */
    public Release createFromTemplate(String templateId, Release releaseMetadata, String folderId) {
        Release release = newReleaseFrom(findById(templateId, ResolveOptions.MINIMAL()), folderId);
        // Null values and the properties in TEMPLATE_STATE are skipped, so the new release keeps
        // its own id, status, phases, variables and teams.
        for (PropertyDescriptor pd : releaseMetadata.getType().getDescriptor().getPropertyDescriptors()) {
            Object value = pd.get(releaseMetadata);
            if (!TEMPLATE_STATE.contains(pd.getName()) && value != null) {
                pd.set(release, value);
            }
        }
        // Only variables the template already has get a value; variables of the given release with
        // other keys are ignored.
        Map<String, Variable> values = VariableHelper.indexByKey(releaseMetadata.getVariables());
        release.getVariables().stream()
                .filter(variable -> values.containsKey(variable.getKey()))
                .forEach(variable -> variable.setUntypedValue(values.get(variable.getKey()).getValue()));
        return store(release);
    }

    /**
     * A template planned from a scheduled start to a due date gives a release planned from now for as long.
     */
    public void setDatesFromTemplate(Release release, Release template) {
        Date start = template.getScheduledStartDate();
        Date due = template.getDueDate();
        // When both dates are set, the span is kept: a template starting at 1,000 ms and due at
        // 5,000 ms gives a release starting now and due 4,000 ms later. When either date is
        // missing, both are copied as they are.
        if (start != null && due != null) {
            Date now = new Date();
            release.setScheduledStartDate(now);
            release.setDueDate(new Date(now.getTime() + due.getTime() - start.getTime()));
        } else {
            release.setScheduledStartDate(start);
            release.setDueDate(due);
        }
    }

    public Release copyTemplate(String fromTemplateId, String title, String description) {
        Release template = findById(fromTemplateId, ResolveOptions.MINIMAL());
        // Unlike newReleaseFrom, this does not reset the copy's status, owner or dates.
        Release copy = CiJson.copy(template);
        copy.setTitle(title);
        copy.setDescription(description);
        // New ids go in the source template's folder. They must be assigned before the teams are
        // copied to copy.getId().
        ciIdService.assignNewIds(copy, Ids.findFolderId(fromTemplateId));
        releaseRepository.create(copy);
        teamService.copyTeams(fromTemplateId, copy.getId());
        return findById(copy.getId());
    }

    /**
     * Leaves out what belongs to a run rather than to the template, before it is exported.
     */
    public void decorateRemovingUnnecessaryFields(Release release) {
        // Changes the release in place; nothing is stored here.
        release.get$metadata().clear();
        release.getReleaseAttachments().clear();
        release.getAllTasks().forEach(task -> {
            task.getComments().clear();
            task.getAttachments().clear();
            task.setExecutionId(null);
        });
    }

    /**
     * Takes the template's own properties from the given release; its phases, tasks and variables stay as they are.
     */
    public Release updateTemplate(String templateId, Release release) {
        Release template = findById(templateId, ResolveOptions.MINIMAL());
        checkArgument(template.isTemplate(), "'%s' is not a template", templateId);
        for (PropertyDescriptor pd : release.getType().getDescriptor().getPropertyDescriptors()) {
            // Null values are copied too, so a property left null in the given release clears it
            // on the template, unlike createFromTemplate.
            if (!TEMPLATE_STATE.contains(pd.getName())) {
                pd.set(template, pd.get(release));
            }
        }
        EncryptionHelper.encrypt(template);
        releaseRepository.update(template);
        return findById(templateId);
    }

    public void deleteTemplate(String templateId) {
        // A release that is not a template throws IllegalArgumentException before anything is
        // deleted.
        checkArgument(releaseRepository.isTemplate(templateId), "'%s' is not a template", templateId);
        releaseRepository.delete(templateId);
        teamService.deleteTeams(templateId);
    }

    private Release newReleaseFrom(Release template, String folderId) {
        checkArgument(template.isTemplate(), "'%s' is not a template", template.getId());
        Release release = CiJson.copy(template);
        // The copy starts as planned, records its template and is owned by the user making the
        // call.
        release.setStatus(ReleaseStatus.PLANNED);
        release.setOriginTemplateId(template.getId());
        release.setOwner(User.AUTHENTICATED_USER.getName());
        // With no folder id, the release goes in the template's folder. Ids are assigned before
        // the team copy, which needs the new release id.
        ciIdService.assignNewIds(release, Ids.isNullId(folderId) ? Ids.findFolderId(template.getId()) : folderId);
        setDatesFromTemplate(release, template);
        teamService.copyTeams(template.getId(), release.getId());
        return release;
    }

    /**
     * Last step shared by both createFromTemplate methods: encrypt, save, then read back with
     * decorations.
     */
    private Release store(Release release) {
        EncryptionHelper.encrypt(release);
        releaseRepository.create(release);
        return findById(release.getId());
    }
}
