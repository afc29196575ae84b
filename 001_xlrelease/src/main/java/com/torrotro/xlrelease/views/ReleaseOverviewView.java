/*
 * Overview-level view of a release: BaseView fields plus status, release flag, archived state,
 * security, current phase, variables and phases. It carries only part of what ReleaseFullView
 * holds, with no settings, attachments or current tasks, and its phases are PhaseOverviewView,
 * with per-phase counts in place of full task views.
 */
package com.torrotro.xlrelease.views;

import com.torrotro.xlrelease.api.internal.EffectiveSecurity;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;

import java.util.List;
import java.util.Map;

public class ReleaseOverviewView extends BaseView {
    private ReleaseStatus status;
    private Flag releaseFlag;
    /**
     * Primitive, so it reads false until set.
     */
    private boolean archived;
    private EffectiveSecurity security;
    /**
     * A String, not a phase view, so it is not linked to any entry in phases.
     */
    private String currentPhase;
    private Map<String, String> variables;
    /**
     * Null until setPhases is called; the counts inside each phase are whatever the caller stored.
     */
    private List<PhaseOverviewView> phases;

    public ReleaseStatus getStatus() {
        return status;
    }

    public void setStatus(ReleaseStatus status) {
        this.status = status;
    }

    public Flag getReleaseFlag() {
        return releaseFlag;
    }

    public void setReleaseFlag(Flag releaseFlag) {
        this.releaseFlag = releaseFlag;
    }

    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public EffectiveSecurity getSecurity() {
        return security;
    }

    public void setSecurity(EffectiveSecurity security) {
        this.security = security;
    }

    public String getCurrentPhase() {
        return currentPhase;
    }

    public void setCurrentPhase(String currentPhase) {
        this.currentPhase = currentPhase;
    }

    public Map<String, String> getVariables() {
        return variables;
    }

    public void setVariables(Map<String, String> variables) {
        this.variables = variables;
    }

    public List<PhaseOverviewView> getPhases() {
        return phases;
    }

    public void setPhases(List<PhaseOverviewView> phases) {
        this.phases = phases;
    }
}
