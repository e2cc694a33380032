/*
 * Callback contract that supplies a label and receives each changed policy.
 */
package app.callback;

import policy.PolicyInfo;

public interface PolicyCallback {
    String getLabel();

    void onPolicyChanged(PolicyInfo policyInfo);
}
