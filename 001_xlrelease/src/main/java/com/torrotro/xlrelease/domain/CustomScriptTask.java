package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Property;

import java.util.List;

/**
 * A task of a plugin type: its python script CI holds the type, the input and output properties and where the script
 * is. The script may schedule a next script to run after an interval, which is how such a task polls.
 */
public class CustomScriptTask extends BaseScriptTask {

    @Property(asContainment = true)
    private PythonScript pythonScript;

    @Property
    private String statusLine;

    @Property
    private String nextScriptPath;

    @Property(description = "Seconds to wait before the next script runs")
    private Integer interval;

    @Property(description = "Stays in progress after its script, until a signal completes it")
    private boolean waitForSignal;

    public PythonScript getPythonScript() {
        return pythonScript;
    }

    @Override
    void setContainer(PlanItem container) {
        super.setContainer(container);
        if (pythonScript != null) {
            pythonScript.setCustomScriptTask(this);
        }
    }

    public String getStatusLine() {
        return statusLine;
    }

    public void setStatusLine(String statusLine) {
        this.statusLine = statusLine;
    }

    public String getNextScriptPath() {
        return nextScriptPath;
    }

    public Integer getInterval() {
        return interval;
    }

    /**
     * Called by a script to have the given script run next, after the interval in seconds.
     */
    public void schedule(String scriptPath, Integer interval) {
        this.nextScriptPath = scriptPath;
        this.interval = interval;
    }

    public void schedule(String scriptPath) {
        schedule(scriptPath, null);
    }

    public boolean hasNextScriptToExecute() {
        return nextScriptPath != null && !nextScriptPath.isEmpty();
    }

    public void resetSchedule() {
        nextScriptPath = null;
        interval = null;
    }

    public boolean isWaitingForSignal() {
        return waitForSignal;
    }

    public boolean hasAbortScript() {
        return pythonScript != null && pythonScript.getAbortScriptLocation() != null;
    }

    @Override
    protected List<ConfigurationItem> customFieldHolders() {
        List<ConfigurationItem> holders = super.customFieldHolders();
        if (pythonScript != null) {
            holders.add(pythonScript);
        }
        return holders;
    }
}
