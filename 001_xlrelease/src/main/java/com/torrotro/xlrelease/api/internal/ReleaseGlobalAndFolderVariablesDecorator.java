/*
 * Registered as "globalAndFolderVariables". It sets the release's global variables from
 * VariableService and its folder variables from FolderVariableService. The folder variables are
 * gathered across the ancestry of the release's folder id.
 */
package com.torrotro.xlrelease.api.internal;

import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.service.FolderVariableService;
import com.torrotro.xlrelease.service.VariableService;

import org.springframework.stereotype.Component;

/**
 * Gives a release the global variables and the variables of its folders, so they can be used as ${global.name} and
 * ${folder.name}.
 */
@Component
public class ReleaseGlobalAndFolderVariablesDecorator implements InternalMetadataDecorator {
    private static final String GLOBAL_AND_FOLDER_VARIABLES = "globalAndFolderVariables";

    private final VariableService variableService;
    private final FolderVariableService folderVariableService;

    public ReleaseGlobalAndFolderVariablesDecorator(VariableService variableService, FolderVariableService folderVariableService) {
        this.variableService = variableService;
        this.folderVariableService = folderVariableService;
    }

    /**
     * Returns the same constant that name() reports, so callers can ask for this decorator without
     * an instance.
     */
    public static String GLOBAL_AND_FOLDER_VARIABLES() {
        return GLOBAL_AND_FOLDER_VARIABLES;
    }

    @Override
    public String name() {
        return GLOBAL_AND_FOLDER_VARIABLES;
    }

    @Override
    public void decorate(Release release) {
        // Unlike the metadata decorators, this one sets fields of the release itself rather than
        // entries in its metadata map.
        release.setGlobalVariables(variableService.findGlobalVariablesOrEmpty());
        release.setFolderVariables(folderVariableService.getAllFromAncestry(release.findFolderId()));
    }
}
