package com.torrotro.xlrelease.variable;

import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.service.CiIdService;

import java.util.List;

public class VariablePersistenceHelper {

    /**
     * Gives the variables ids under the release; variables of a release that has no id yet get theirs when it is
     * stored.
     */
    public static void fixUpVariableIds(String releaseId, List<Variable> variables, CiIdService ciIdService) {
        variables.forEach(variable -> variable.setId(releaseId == null ? null : ciIdService.getUniqueId(variable.getType(), releaseId)));
    }
}
