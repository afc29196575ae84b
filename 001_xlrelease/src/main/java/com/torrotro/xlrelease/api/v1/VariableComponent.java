/*
 * Serves the REST operations on a template's variables by loading the whole template through
 * `ReleaseService` and working on its variable list. Operations given only a variable id get the
 * template id from it with `Ids.releaseIdFrom`. Reads go through `findTemplate` after a view
 * check. Writes go through `findTemplateToEdit`, change the list in memory, and end in `store`.
 * New ids for variables and their value providers come from `CiIdService`, placed under the
 * template or under the variable.
 */
package com.torrotro.xlrelease.api.v1;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.api.v1.forms.VariableOrValue;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.variables.ValueProvider;
import com.torrotro.xlrelease.domain.variables.ValueProviderConfiguration;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.query.ResolveOptions;
import com.torrotro.xlrelease.script.EncryptionHelper;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.service.CiIdService;
import com.torrotro.xlrelease.service.ReleaseService;
import com.torrotro.xlrelease.variable.VariableHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkArgument;

/**
 * The variables of a template: read with view permission on it, changed with edit permission. The template is stored
 * as one object, so every change loads it, changes its variables and stores it again.
 */
@Component
public class VariableComponent {

    private final ReleaseService releaseService;
    private final PermissionChecker permissions;
    private final CiIdService ciIdService;
    /**
     * Searched by `getVariablePossibleValues`. The first provider whose configuration class
     * matches wins, so list order decides when several match.
     */
    private final List<ValueProvider<?, ?>> valueProviders;

    public VariableComponent(ReleaseService releaseService, PermissionChecker permissions, CiIdService ciIdService,
                             List<ValueProvider<?, ?>> valueProviders) {
        this.releaseService = releaseService;
        this.permissions = permissions;
        this.ciIdService = ciIdService;
        this.valueProviders = valueProviders;
    }

    public List<Variable> getVariables(String templateId) {
        permissions.checkView(templateId);
        return findTemplate(templateId).getVariables();
    }

    public Variable getVariable(String variableId) {
        permissions.checkView(Ids.releaseIdFrom(variableId));
        return findVariable(findTemplate(Ids.releaseIdFrom(variableId)), variableId);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public Collection<Object> getVariablePossibleValues(String variableId) {
        Variable variable = getVariable(variableId);
        ValueProviderConfiguration configuration = variable.getValueProvider();
        // Only a variable with a value provider configuration can list possible values.
        checkArgument(configuration != null, "Variable '%s' has no value provider", variable.getKey());
        // `isInstance` also matches a provider declared for a supertype of the configuration's
        // class.
        ValueProvider provider = valueProviders.stream()
                .filter(candidate -> candidate.getValueProviderConfigurationClass().isInstance(configuration))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(String.format("No value provider handles '%s'", configuration.getType())));
        return (Collection<Object>) provider.possibleValues(configuration);
    }

    /**
     * Whether anything in the template refers to the variable, apart from the variable itself.
     */
    public boolean isVariableUsed(String variableId) {
        String templateId = Ids.releaseIdFrom(variableId);
        permissions.checkView(templateId);
        Release template = findTemplate(templateId);
        Variable variable = findVariable(template, variableId);
        // The removal is in memory only and never stored. It keeps the variable's own definition
        // from counting as a use.
        template.getVariables().remove(variable);
        return VariableHelper.findUsedVariableKeys(template).contains(variable.getKey());
    }

    /**
     * Puts the other variable, or the value, wherever the template refers to the variable, and removes the variable.
     */
    public void replaceVariable(String variableId, VariableOrValue variableOrValue) {
        Release template = findTemplateToEdit(Ids.releaseIdFrom(variableId));
        Variable variable = findVariable(template, variableId);
        // When both a variable and a value are given, the variable is used.
        checkArgument(variableOrValue.getVariable() != null || variableOrValue.getValue() != null, "A variable or a value to replace '%s' with is mandatory",
                variable.getKey());
        String reference = VariableHelper.withVariableSyntax(variable.getKey());
        String replacement = variableOrValue.getVariable() != null
                ? VariableHelper.withVariableSyntax(VariableHelper.withoutVariableSyntax(variableOrValue.getVariable()))
                : variableOrValue.getValue().toString();
        // The variable is removed before the replacement runs, so its own definition is not passed
        // through the rewrite.
        template.getVariables().remove(variable);
        // `String.replace` is literal, not a regex, and replaces every occurrence in each text.
        VariableHelper.replaceInRelease(template, text -> text.replace(reference, replacement));
        store(template);
    }

    public void deleteVariable(String variableId) {
        Release template = findTemplateToEdit(Ids.releaseIdFrom(variableId));
        // `findVariable` throws `NotFoundException` for an unknown id, so deleting a missing
        // variable fails instead of doing nothing.
        template.getVariables().remove(findVariable(template, variableId));
        store(template);
    }

    public Variable createVariable(String templateId, com.torrotro.xlrelease.api.v1.forms.Variable form) {
        Release template = findTemplateToEdit(templateId);
        // The key is stored without variable syntax, and the duplicate check below compares this
        // stripped form.
        String key = VariableHelper.withoutVariableSyntax(form.getKey());
        checkArgument(key != null && !key.trim().isEmpty(), "Variable key is mandatory");
        checkArgument(!template.getVariablesByKeys().containsKey(key), "A variable with key '%s' already exists", key);
        checkArgument(form.getType() != null, "Variable type is mandatory");
        Type type = Type.valueOf(form.getType());
        // The conditions are checked in order: the type must exist, be a kind of `Variable`, and
        // not be virtual.
        checkArgument(type.exists() && type.isSubTypeOf(Type.valueOf(Variable.class)) && !type.getDescriptor().isVirtual(),
                "'%s' is not a type of variable", form.getType());

        Variable variable = type.getDescriptor().newInstance(ciIdService.getUniqueId(type, templateId));
        variable.setKey(key);
        variable.setRequiresValue(form.isRequiresValue());
        variable.setShowOnReleaseStart(form.isShowOnReleaseStart());
        variable.setLabel(form.getLabel());
        variable.setDescription(form.getDescription());
        variable.setValueProvider(form.getValueProvider());
        // A null value leaves whatever value the new instance was created with.
        if (form.getValue() != null) {
            variable.setUntypedValue(form.getValue());
        }
        // The variable's id is set at creation, before this call, because the value provider's id
        // is placed under it.
        template.getVariables().add(withValueProviderId(variable));
        store(template);
        return variable;
    }

    public Variable updateVariable(String variableId, Variable variable) {
        Release template = findTemplateToEdit(Ids.releaseIdFrom(variableId));
        // `findVariable` throws for an unknown id, so the index is never -1.
        int index = template.getVariables().indexOf(findVariable(template, variableId));
        // The id in the path wins over any id in the body.
        variable.setId(variableId);
        template.getVariables().set(index, withValueProviderId(variable));
        // Keys are checked after the replacement, so the new key is compared with the others. A
        // failure throws before `store`, so nothing is saved.
        checkUniqueKeys(template.getVariables());
        store(template);
        return variable;
    }

    /**
     * The template's variables become the given ones; a variable that is not yet one of this template gets an id in
     * it.
     */
    public List<Variable> updateVariables(String templateId, List<Variable> variables) {
        Release template = findTemplateToEdit(templateId);
        checkUniqueKeys(variables);
        for (Variable variable : variables) {
            // An id is kept only when its parent is this template. A variable without an id, or
            // with an id under another template, gets a new id here.
            if (variable.getId() == null || !templateId.equals(Ids.getParentId(variable.getId()))) {
                variable.setId(ciIdService.getUniqueId(variable.getType(), templateId));
            }
            // Runs after the id assignment, because the provider's id depends on the variable's
            // id.
            withValueProviderId(variable);
        }
        // The template gets its own list, but the returned list is the caller's, with the ids set
        // on its elements.
        template.setVariables(new ArrayList<>(variables));
        store(template);
        return variables;
    }

    private Release findTemplate(String templateId) {
        Release template = releaseService.findById(templateId, ResolveOptions.MINIMAL());
        // A release found by this id that is not a template is rejected.
        checkArgument(template.isTemplate(), "'%s' is not a template", templateId);
        return template;
    }

    private Release findTemplateToEdit(String templateId) {
        permissions.checkEdit(templateId);
        return findTemplate(templateId);
    }

    private static Variable findVariable(Release template, String variableId) {
        return template.getVariables().stream()
                .filter(variable -> variableId.equals(variable.getId()))
                .findFirst()
                .orElseThrow(() -> new NotFoundException("Variable '%s' not found", variableId));
    }

    private static void checkUniqueKeys(List<Variable> variables) {
        // Keys are compared exactly and case-sensitively. A null or blank key is rejected. Two
        // variables keyed "a" fail on the second one.
        Set<String> keys = new HashSet<>();
        for (Variable variable : variables) {
            checkArgument(variable.getKey() != null && !variable.getKey().trim().isEmpty(), "Variable key is mandatory");
            checkArgument(keys.add(variable.getKey()), "More than one variable has the key '%s'", variable.getKey());
        }
    }

    // Like everything else stored in a template, a value provider has an id under the item that holds it.
    private Variable withValueProviderId(Variable variable) {
        ValueProviderConfiguration valueProvider = variable.getValueProvider();
        // A provider gets a new id when it has none or when its id is not directly under the
        // variable, for example after the variable was given a new id. The variable must already
        // have an id.
        if (valueProvider != null && (valueProvider.getId() == null || !variable.getId().equals(Ids.getParentId(valueProvider.getId())))) {
            valueProvider.setId(ciIdService.getUniqueId(valueProvider.getType(), variable.getId()));
        }
        return variable;
    }

    private void store(Release template) {
        // `EncryptionHelper.encrypt` runs on the whole template before every update.
        EncryptionHelper.encrypt(template);
        releaseService.update(template);
    }
}
