// Stand-in for the ANR canary SDK's configuration: compatibility switches, stack frames to ignore when
// grouping, the force-dump callback (none: no force dump) and whether the system's ANR records are queried.
package com.alibaba.android.dingtalk.anrcanary;

import com.alibaba.android.dingtalk.anrcanary.interfaces.ForceDumpCallback;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ANRCanaryConfig {
    private Map<String, Boolean> configSwitch = Collections.emptyMap();
    private List<?> stackElementIgnoreRules = Collections.emptyList();
    private ForceDumpCallback forceDumpCallback;
    private boolean enableDiagnosisANR;

    public Map<String, Boolean> getConfigSwitch() {
        return configSwitch;
    }

    public List<?> getStackElementIgnoreRules() {
        return stackElementIgnoreRules;
    }

    public void setStackElementIgnoreRules(List<?> rules) {
        this.stackElementIgnoreRules = rules == null ? Collections.emptyList() : rules;
    }

    public ForceDumpCallback getForceDumpCallback() {
        return forceDumpCallback;
    }

    public void setForceDumpCallback(ForceDumpCallback forceDumpCallback) {
        this.forceDumpCallback = forceDumpCallback;
    }

    public boolean isEnableDiagnosisANR() {
        return enableDiagnosisANR;
    }

    public void setEnableDiagnosisANR(boolean enableDiagnosisANR) {
        this.enableDiagnosisANR = enableDiagnosisANR;
    }
}
