/*
 * Task that describes a release to create from a template: title, template, folder, template
 * variables, tags, risk profile and whether to start it, with the created release's id stored in
 * createdReleaseId. Most of its logic is in the variable freeze. A templateId written as a lone
 * variable reference is remembered in templateIdVariable. The inherited freeze then resolves the
 * custom fields, including those of the template variables that customFieldHolders adds. The tags
 * are resolved separately, and the keys they use are reported to Changes.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.variable.VariableHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Creates a release from a template, and optionally starts it. The template may be given through a variable.
 */
public class CreateReleaseTask extends Task {

    @Property
    private String newReleaseTitle;

    @Property
    private String templateId;

    @Property(description = "The variable the template id was taken from")
    private String templateIdVariable;

    @Property
    private String folderId;

    /**
     * These Variable items are added to customFieldHolders, so their fields are resolved together
     * with the task's own fields.
     */
    @Property(asContainment = true)
    private List<Variable> templateVariables = new ArrayList<>();

    /**
     * A HashSet, so tag order is not kept, and two tags that resolve to the same text become one.
     */
    @Property
    private Set<String> releaseTags = new HashSet<>();

    @Property
    private boolean startRelease;

    @Property
    private String createdReleaseId;

    @Property
    private String riskProfile;

    @Override
    public boolean isAutomated() {
        // Always automated, so execute in Release posts a task-execution action for it instead of
        // leaving it for a user.
        return true;
    }

    public String getNewReleaseTitle() {
        return newReleaseTitle;
    }

    public String getTemplateId() {
        return templateId;
    }

    public String getTemplateIdVariable() {
        return templateIdVariable;
    }

    public String getFolderId() {
        return folderId;
    }

    public void setFolderId(String folderId) {
        this.folderId = folderId;
    }

    public List<Variable> getTemplateVariables() {
        return templateVariables;
    }

    public Set<String> getReleaseTags() {
        return releaseTags;
    }

    public boolean getStartRelease() {
        return startRelease;
    }

    public String getCreatedReleaseId() {
        return createdReleaseId;
    }

    public void setCreatedReleaseId(String createdReleaseId) {
        this.createdReleaseId = createdReleaseId;
    }

    /**
     * A template id given as a variable is remembered before the variable's value replaces it.
     */
    @Override
    public void freezeVariablesInCustomFields(Map<String, String> variables, Map<String, String> passwordVariables, Changes changes, boolean allowPasswordsInAllFields) {
        // Example: a templateId of "${tpl}" is copied into templateIdVariable before the freeze
        // replaces it with the variable's value.
        if (VariableHelper.containsOnlyVariable(templateId)) {
            templateIdVariable = templateId;
        }
        super.freezeVariablesInCustomFields(variables, passwordVariables, changes, allowPasswordsInAllFields);
        // If the freeze left templateId equal to the reference, the variable gave no value;
        // templateId is then cleared to null, while templateIdVariable keeps the reference.
        if (templateIdVariable != null && templateIdVariable.equals(templateId)) {
            templateId = null;
        }
        Set<String> usedKeys = new HashSet<>();
        // Each tag is resolved against the same variable values and collected into a new set,
        // which replaces the old set object; the false flag is passed through to replaceAll.
        releaseTags = releaseTags.stream().map(tag -> VariableHelper.replaceAll(tag, variables, usedKeys, false)).collect(Collectors.toSet());
        // Reports the keys that the tags used.
        changes.addVariablesUsed(usedKeys);
    }

    @Override
    protected List<ConfigurationItem> customFieldHolders() {
        // Extends the inherited holder list in place, so that list has to be mutable.
        List<ConfigurationItem> holders = super.customFieldHolders();
        holders.addAll(templateVariables);
        return holders;
    }
}
