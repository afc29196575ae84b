// Stand-in for the platform's extra attributes of a configuration item: holds the SCM traceability data id.
package com.torrotro.deployit.plugin.api.udm;

public class CiAttributes {

    private Integer scmTraceabilityDataId;

    public Integer getScmTraceabilityDataId() {
        return scmTraceabilityDataId;
    }

    public void setScmTraceabilityDataId(Integer scmTraceabilityDataId) {
        this.scmTraceabilityDataId = scmTraceabilityDataId;
    }
}
