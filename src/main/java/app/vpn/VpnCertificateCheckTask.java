/*
 * Background task that checks that every non-empty certificate alias in two lists resolves to a
 * KeyChain certificate chain. For any missing ucmkeychain alias, it stores the alias's last path
 * segment and an install request flag in PolicyPreferences. On the main thread, onPostExecute
 * either marks the shared VpnPolicyApplier with error 3 and shows the retrying state, or goes on
 * to checkVendorBinding. It reads and writes the applier's errorCode and retryCount.
 */
package app.vpn;

import android.os.AsyncTask;
import android.security.KeyChain;
import android.text.TextUtils;

import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.agent.ui.UIManager;
import com.samsung.android.knox.kpu.common.KPUConstants;

import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.List;

import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;

public final class VpnCertificateCheckTask extends AsyncTask<Object, Void, Boolean> {
    private static final String TAG = "VpnPolicyApplier";

    public final VpnPolicyApplier applier;

    public VpnCertificateCheckTask(VpnPolicyApplier applier) {
        super();
        this.applier = applier;
    }

    @Override
    public final Boolean doInBackground(Object... inputs) {
        // inputs[0] is the source alias list and inputs[1] the destination list. Both are cast
        // unchecked and must be non-null lists of strings.
        List<String> srcCerts = (List<String>) inputs[0];
        List<String> dstCerts = (List<String>) inputs[1];
        // Starts true and is AND-ed with each check, so one missing alias makes it false. Two
        // empty lists give true.
        boolean isCertsInstalled = true;
        HashSet<String> KEYCHAIN_ALIASES_VPN = new HashSet<>();

        for (String src : srcCerts) {
            if (!TextUtils.isEmpty(src)) {
                boolean isCertInstalled = isUserCertInstalled(src);
                boolean isCSC = src.startsWith("ucmkeychain");
                isCertsInstalled &= isCertInstalled;
                // The stored alias is the text after the last slash: "ucmkeychain/abc/cert1"
                // stores "cert1". The set keeps one copy of a name that appears in both lists.
                if (!isCertInstalled && isCSC)
                    KEYCHAIN_ALIASES_VPN.add(src.split("/")[src.split("/").length - 1]);
            }
        }
        for (String dst : dstCerts) {
            if (!TextUtils.isEmpty(dst)) {
                boolean isCertInstalled = isUserCertInstalled(dst);
                boolean isCSC = dst.startsWith("ucmkeychain");
                isCertsInstalled &= isCertInstalled;
                if (!isCertInstalled && isCSC)
                    KEYCHAIN_ALIASES_VPN.add(dst.split("/")[dst.split("/").length - 1]);
            }
        }

        // Preferences are written only when some missing alias is a ucmkeychain one. A missing
        // plain alias still makes the result false but writes nothing.
        if (!isCertsInstalled && !KEYCHAIN_ALIASES_VPN.isEmpty()) {
            PolicyPreferences.getInstance().editor.putBoolean("KPU_BSI_REQUEST_VPN_INSTALL_CERTIFICATE_KEY", true).apply();
            PolicyPreferences.getInstance().editor.putStringSet("KPU_BSI_ALIASES_FOR_SUCCEEDED_ALL_CERTIFICATE_KEY", KEYCHAIN_ALIASES_VPN).apply();
        }
        return isCertsInstalled;
    }

    /**
     * True only when KeyChain returns a chain of at least one certificate. A missing alias or any
     * exception gives false. KeyChain.getCertificateChain may block, which is why this runs in
     * doInBackground.
     */
    public static boolean isUserCertInstalled(String alias) {
        KpuLog.logInfo(TAG, "@IsUserCertInstalled", true);
        boolean isCertInstalled = false;
        try {
            X509Certificate[] chain = KeyChain.getCertificateChain(DeviceState.getContext(), alias);
            if (chain != null && chain.length >= 1) {
                KpuLog.logInfo(TAG, "USER cert is installed with alias " + alias, true);
                isCertInstalled = true;
            } else {
                KpuLog.logInfo(TAG, "USER cert is not installed with alias " + alias, true);
            }
        } catch (Exception e) {
            KpuLog.logError(TAG, e.toString());
            e.printStackTrace();
        }

        return isCertInstalled;
    }

    @Override
    public final void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    public final void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        // Only a failed check with no earlier error sets error 3. A nonzero errorCode, a
        // successful check, or a failure on retryCount 2 (the final attempt) all go on to
        // checkVendorBinding.
        if (applier.errorCode == 0 && !result) {
            applier.errorCode = 3;
            if (applier.retryCount != 2) {
                // Not the final attempt: show the retrying state
                UIManager.getInstance().setState(KPUConstants.KPU_STATE.RETRYING_POLICIES);
                UIManager.getInstance().refreshFlow();
                return;
            }
        }

        applier.checkVendorBinding();
    }
}
