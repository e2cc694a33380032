// Stand-in for the Knox SDK's zero-trust manager: a certificate provisioning succeeds at once and is kept (in provisionedProfiles).
package com.samsung.android.knox.zt;

import android.content.Context;
import android.os.Bundle;

import com.samsung.android.knox.zt.devicetrust.cert.CertProvisionProfile;
import com.samsung.android.knox.zt.devicetrust.cert.ICertProvisionListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class KnoxZtManager {
    private static final KnoxZtManager INSTANCE = new KnoxZtManager();

    public final List<CertProvisionProfile> provisionedProfiles = Collections.synchronizedList(new ArrayList<>());

    public static KnoxZtManager getInstance(Context context) {
        return INSTANCE;
    }

    public void provisionCert(CertProvisionProfile profile, ICertProvisionListener listener) {
        provisionedProfiles.add(profile);
        listener.onSuccess(new Bundle());
    }
}
