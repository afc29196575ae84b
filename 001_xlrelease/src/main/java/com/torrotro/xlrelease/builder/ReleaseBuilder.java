/*
 * Fluent builder for a new `Release`. `newRelease` is the only way to get one. Each with-method
 * stores its value and returns the same builder for chaining. `build` puts the collected values
 * into a fresh `Release` whose status is `PLANNED`.
 */
package com.torrotro.xlrelease.builder;

import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.domain.variables.Variable;

import java.util.ArrayList;
import java.util.List;

public class ReleaseBuilder {
    /**
     * Variables and tags default to empty lists, so a builder that never sets them passes empty
     * lists, not null, to the release.
     */
    private List<Variable> variables = new ArrayList<>();
    private String originTemplateId;
    private String title;
    /**
     * False unless `withDisableNotifications` is called.
     */
    private boolean disableNotifications;
    private List<String> tags = new ArrayList<>();

    private ReleaseBuilder() {
    }

    public static ReleaseBuilder newRelease() {
        return new ReleaseBuilder();
    }

    public ReleaseBuilder withVariables(List<Variable> variables) {
        // The caller's list is kept as is, not copied, and `build` hands that same list to the
        // release.
        this.variables = variables;
        return this;
    }

    public ReleaseBuilder withOriginTemplateId(String originTemplateId) {
        this.originTemplateId = originTemplateId;
        return this;
    }

    public ReleaseBuilder withTitle(String title) {
        this.title = title;
        return this;
    }

    public ReleaseBuilder withDisableNotifications(boolean disableNotifications) {
        this.disableNotifications = disableNotifications;
        return this;
    }

    public ReleaseBuilder withTags(List<String> tags) {
        this.tags = tags;
        return this;
    }

    /**
     * A new planned release, with no id until it is stored.
     */
    public Release build() {
        Release release = new Release();
        // The status is fixed and no with-method changes it.
        release.setStatus(ReleaseStatus.PLANNED);
        release.setVariables(variables);
        release.setOriginTemplateId(originTemplateId);
        release.setTitle(title);
        release.setDisableNotifications(disableNotifications);
        release.setTags(tags);
        return release;
    }
}
