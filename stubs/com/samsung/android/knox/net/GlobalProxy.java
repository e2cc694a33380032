// Stand-in for the Knox SDK's GlobalProxy: keeps the proxy it is set to; calls succeed (non-zero: the app reads 0 as failure).
package com.samsung.android.knox.net;

public class GlobalProxy {
    public volatile ProxyProperties globalProxy;

    public int setGlobalProxy(ProxyProperties properties) {
        globalProxy = properties;
        return 1;
    }
}
