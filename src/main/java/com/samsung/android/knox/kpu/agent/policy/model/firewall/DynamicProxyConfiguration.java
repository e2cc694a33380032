/*
 * Holds a PAC proxy setup: a PAC file URL and a list of PacProxyAuth entries, each with a host,
 * port, username and password. getDynamicProxy converts this state into a Knox ProxyProperties
 * with one AuthConfig per entry, parsing each port string along the way. maskFields overwrites the
 * URL and every entry in place with the "STRING_USED" placeholder. equals and hashCode are both
 * based on the URL and the list.
 */
package com.samsung.android.knox.kpu.agent.policy.model.firewall;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.Maskable;
import com.samsung.android.knox.net.AuthConfig;
import com.samsung.android.knox.net.ProxyProperties;

import app.kpu.util.KpuLog;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class DynamicProxyConfiguration implements Maskable {
    public static final String CONFIG_DYNAMIC_PROXY_URL = "configPacProxyPacUrl";

    public static final String CONFIG_DYNAMIC_PROXY_AUTH_CONFIGURATION = "configPacProxyAuthConfiguration";

    public static final String CONFIG_DYNAMIC_PROXY_AUTH_CONFIGURATIONS = "configPacProxyAuthConfigurations";

    public static final String CONFIG_DYNAMIC_PROXY_AUTH_HOST = "configPacProxyAuthHost";

    public static final String CONFIG_DYNAMIC_PROXY_AUTH_PORT = "configPacProxyAuthPort";

    public static final String CONFIG_DYNAMIC_PROXY_AUTH_USERNAME = "configPacProxyAuthUsername";

    public static final String CONFIG_DYNAMIC_PROXY_AUTH_PASSWORD = "configPacProxyAuthPassword";

    private static final String TAG = "DynamicProxyConfiguration";
    private List<PacProxyAuth> mPacProxyAuths;

    private String mUrl;

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (!(obj instanceof DynamicProxyConfiguration)) {
            return false;
        } else {
            DynamicProxyConfiguration configuration = (DynamicProxyConfiguration) obj;
            if (Objects.equals(configuration.mPacProxyAuths, mPacProxyAuths) &&
                    Objects.equals(configuration.mUrl, mUrl)) {
                return true;
            } else {
                return false;
            }
        }
    }

    public ProxyProperties getDynamicProxy() {
        ProxyProperties proxyProperties = new ProxyProperties();
        proxyProperties.setPacFileUrl(mUrl);
        // Total number of configured proxy authentications
        int size = mPacProxyAuths == null ? 0 : mPacProxyAuths.size();
        // A null or empty list yields an empty array, and so an empty auth config list rather than
        // a null one.
        AuthConfig[] authConfig = new AuthConfig[size];
        for (int index = 0; index < size; index++) {
            PacProxyAuth proxyAuth = mPacProxyAuths.get(index);
            String port = proxyAuth.mPort;
            // If the port string is missing or not an integer, the error is logged and the entry
            // falls back to AuthConfig.ANY_PORT. For example, "8080" gives 8080 and "abc" gives
            // ANY_PORT.
            int portNrm = AuthConfig.ANY_PORT;
            try {
                portNrm = Integer.parseInt(port);
            } catch (NumberFormatException | NullPointerException exception) {
                KpuLog.logError(TAG,"Not a valid port number");
            }
            // Entries without a host use the username/password constructor, so the parsed port is
            // not used for them.
            if (TextUtils.isEmpty(proxyAuth.mHost)) {
                authConfig[index] = new AuthConfig(proxyAuth.mUsername, proxyAuth.mPassword);
            } else {
                authConfig[index] = new AuthConfig(proxyAuth.mHost, portNrm, proxyAuth.mUsername,
                        proxyAuth.mPassword);
            }
        }
        // Arrays.asList wraps the array in a fixed-size list with one AuthConfig per entry, in the
        // same order as mPacProxyAuths.
        proxyProperties.setAuthConfigList(Arrays.asList(authConfig));
        KpuLog.logDebug(TAG, "Auth config list size = " + proxyProperties.getAuthConfigList().size(), false);
        return proxyProperties;
    }

    public List<PacProxyAuth> getPacProxyAuths() {
        return mPacProxyAuths;
    }

    public String getUrl() {
        return mUrl;
    }

    @Override
    public int hashCode() {
        int result = 31 + (TextUtils.isEmpty(mUrl) ? 0 : mUrl.hashCode());

        // A null list and an empty list both hash the same as the URL alone. Entries are folded in
        // order, so reordering them changes the hash, which matches the order-sensitive
        // List.equals used by equals.
        if ((mPacProxyAuths != null) && (mPacProxyAuths.size() > 0)) {
            for (PacProxyAuth auth : mPacProxyAuths) {
                result = (31 * result) + (auth.hashCode());
            }
        }
        return result;
    }

    @Override
    public void maskFields() {
        if (!TextUtils.isEmpty(mUrl)) {
            mUrl = "STRING_USED";
        }
        // Entries are replaced by index with set, so the list passed to setPacProxyAuths must
        // support set. The list keeps its size and only its contents change.
        if ((mPacProxyAuths != null) && (mPacProxyAuths.size() > 0)) {
            for (int i = 0; i < mPacProxyAuths.size(); i++) {
                PacProxyAuth.Builder pacProxyAuthBuilder = new PacProxyAuth.Builder();
                // Each replacement entry uses the placeholder for all four setPacProxyAuth
                // arguments.
                mPacProxyAuths.set(i, pacProxyAuthBuilder.setPacProxyAuth("STRING_USED", "STRING_USED", "STRING_USED",
                        "STRING_USED").build());
            }
        }
    }

    /**
     * The list is stored as given, without copying, so later changes by the caller and the
     * in-place replacements made by maskFields are shared between both.
     */
    public void setPacProxyAuths(List<PacProxyAuth> pacProxyAuths) {
        mPacProxyAuths = pacProxyAuths;
    }

    public void setUrl(String url) {
        mUrl = url;
    }
}
