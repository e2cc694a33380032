// Stand-in for the Knox SDK's EnterpriseKnoxManager: one instance per application (and one parent instance), same policy objects each time; getGenericVpnPolicy answers with the VPN bind result broadcast, as the device does when it binds a VPN client.
package com.samsung.android.knox;

import android.content.Context;
import android.content.Intent;

import com.samsung.android.knox.container.KnoxContainerManager;
import com.samsung.android.knox.container.SeparationPolicy;
import com.samsung.android.knox.keystore.CertificatePolicy;
import com.samsung.android.knox.keystore.ClientCertificateManager;
import com.samsung.android.knox.log.AuditLog;
import com.samsung.android.knox.net.nap.NetworkAnalytics;
import com.samsung.android.knox.net.vpn.GenericVpnPolicy;
import com.samsung.android.knox.restriction.AdvancedRestrictionPolicy;
import com.samsung.android.knox.zt.networktrust.filter.NetworkFilterManager;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class EnterpriseKnoxManager {
    private static final Map<Context, EnterpriseKnoxManager> INSTANCES = new WeakHashMap<>();
    private static final Map<Context, EnterpriseKnoxManager> PARENT_INSTANCES = new WeakHashMap<>();

    private final AdvancedRestrictionPolicy advancedRestrictionPolicy = new AdvancedRestrictionPolicy();
    private final AuditLog auditLog;
    private final CertificatePolicy certificatePolicy = new CertificatePolicy();
    private final ClientCertificateManager clientCertificateManager = new ClientCertificateManager();
    private final NetworkAnalytics networkAnalytics = new NetworkAnalytics();
    private final NetworkFilterManager networkFilterManager = new NetworkFilterManager();
    private final Map<String, GenericVpnPolicy> vpnPolicies = new HashMap<>();
    private final Map<Integer, KnoxContainerManager> containerManagers = new HashMap<>();
    private final Context context;
    private final SeparationPolicy separationPolicy;

    private EnterpriseKnoxManager(Context context) {
        this.context = context;
        auditLog = new AuditLog(context);
        separationPolicy = new SeparationPolicy(context);
    }

    public static EnterpriseKnoxManager getInstance(Context context) {
        return instance(INSTANCES, context);
    }

    public static EnterpriseKnoxManager getParentInstance(Context context) {
        return instance(PARENT_INSTANCES, context);
    }

    private static EnterpriseKnoxManager instance(Map<Context, EnterpriseKnoxManager> map, Context context) {
        Context key = EnterpriseDeviceManager.appContext(context);
        synchronized (map) {
            EnterpriseKnoxManager manager = map.get(key);
            if (manager == null) {
                manager = new EnterpriseKnoxManager(key);
                map.put(key, manager);
            }
            return manager;
        }
    }

    public AdvancedRestrictionPolicy getAdvancedRestrictionPolicy() {
        return advancedRestrictionPolicy;
    }

    public AuditLog getAuditLogPolicy() {
        return auditLog;
    }

    public CertificatePolicy getCertificatePolicy() {
        return certificatePolicy;
    }

    public ClientCertificateManager getClientCertificateManagerPolicy() {
        return clientCertificateManager;
    }

    /**
     * This stub broadcasts a bind result with status true on every call, whatever the vendor or
     * container. On a device the bind can fail, and the result then carries false.
     */
    public synchronized GenericVpnPolicy getGenericVpnPolicy(String vendor, int containerId) {
        GenericVpnPolicy policy = vpnPolicies.computeIfAbsent(vendor + "/" + containerId, key -> new GenericVpnPolicy());
        Intent bindResult = new Intent("com.samsung.android.knox.intent.action.VPN_BIND_RESULT");
        bindResult.putExtra("com.samsung.android.knox.intent.extra.VPN_BIND_VENDOR", vendor);
        bindResult.putExtra("com.samsung.android.knox.intent.extra.VPN_BIND_CID", containerId);
        bindResult.putExtra("com.samsung.android.knox.intent.extra.VPN_BIND_STATUS", true);
        context.sendBroadcast(bindResult);
        return policy;
    }

    public synchronized KnoxContainerManager getKnoxContainerManager(int containerId) {
        return containerManagers.computeIfAbsent(containerId, key -> new KnoxContainerManager());
    }

    public SeparationPolicy getSeparationPolicy() {
        return separationPolicy;
    }

    public NetworkAnalytics getNetworkAnalytics() {
        return networkAnalytics;
    }

    public NetworkFilterManager getNetworkFilterManagerPolicy() {
        return networkFilterManager;
    }
}
