// Stand-in for the Knox SDK's AuditLogRulesInfo: the severity, outcome and groups an audit log keeps.
package com.samsung.android.knox.log;

import java.util.ArrayList;
import java.util.List;

public class AuditLogRulesInfo {
    private int severityRule;
    private int outcomeRule;
    private List<Integer> groupsRule = new ArrayList<>();

    public int getSeverityRule() {
        return severityRule;
    }

    public void setSeverityRule(int severityRule) {
        this.severityRule = severityRule;
    }

    public int getOutcomeRule() {
        return outcomeRule;
    }

    public void setOutcomeRule(int outcomeRule) {
        this.outcomeRule = outcomeRule;
    }

    public List<Integer> getGroupsRule() {
        return groupsRule;
    }

    public void setGroupsRule(List<Integer> groupsRule) {
        this.groupsRule = groupsRule;
    }
}
