/*
 * Fragment that shows a policy as text. When its view is built, it reads either the masked current
 * policy or the cross-profile policy from the policy preferences singleton, chosen by a boolean
 * argument. The other lifecycle callbacks only log and defer to the framework.
 */
package app.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.R;

import app.kpu.util.KpuLog;

public final class PolicyReceivedFragment extends Fragment {
    public static final int defaultValue = 0;
    public TextView policyDetail;

    @Override // android.app.Fragment
    public void onActivityCreated(Bundle bundle) {
        KpuLog.logDebug("PolicyReceivedFragment", "onActivityCreated()", false);
        super.onActivityCreated(bundle);
    }

    @Override // android.app.Fragment
    public void onCreate(Bundle bundle) {
        KpuLog.logDebug("PolicyReceivedFragment", "onCreate()", false);
        super.onCreate(bundle);
    }

    @Override // android.app.Fragment
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        KpuLog.logDebug("PolicyReceivedFragment", "onCreateView()", false);
        View inflate = layoutInflater.inflate(R.layout.fragment_received_policy, viewGroup, false);
        this.policyDetail = (TextView) inflate.findViewById(R.id.policy_detail);
        // Arguments must have been set, since getArguments() is used without a null check. A
        // missing isCrossProfileKey reads as false, so the masked current policy is shown. The
        // text is read once here and is not refreshed while the view exists.
        if (!getArguments().getBoolean("isCrossProfileKey")) {
            this.policyDetail.setText(PolicyPreferences.getInstance().getMaskedCurrentPolicy());
        } else {
            this.policyDetail.setText(PolicyPreferences.getInstance().getCrossProfilePolicy());
        }
        return inflate;
    }

    @Override // android.app.Fragment
    public void onDestroy() {
        KpuLog.logInfo("PolicyReceivedFragment", "@onDestroy", false);
        super.onDestroy();
    }
}
