// Stand-in for the Knox SDK's app separation calls: keeps the separation state and the allowed apps; each call succeeds and
// answers with the result broadcast the device sends (SEPARATION_ACTION_RETURN / SEPARATION_ALLOWEDLIST_RETURN, success).
package com.samsung.android.knox.container;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class SeparationPolicy {
    private final Context context;

    public volatile boolean separationActive;
    public volatile boolean appsOutside;
    public volatile List<String> allowedApps = new ArrayList<>();

    public SeparationPolicy(Context context) {
        this.context = context;
    }

    public synchronized boolean activateSeparation(boolean appsOutside) {
        this.separationActive = true;
        this.appsOutside = appsOutside;
        sendActionReturn("ACTIVATE");
        return true;
    }

    public synchronized boolean deactivateSeparation() {
        this.separationActive = false;
        sendActionReturn("DEACTIVATE");
        return true;
    }

    public synchronized boolean setSeparationAllowedList(List<String> packages) {
        this.allowedApps = new ArrayList<>(packages);
        Intent result = new Intent("com.samsung.android.knox.intent.action.SEPARATION_ALLOWEDLIST_RETURN");
        result.setPackage(context.getPackageName());
        result.putExtra("SeparationWhiteListReturn", true);
        context.sendBroadcast(result);
        return true;
    }

    private void sendActionReturn(String type) {
        Intent result = new Intent("com.samsung.android.knox.intent.action.SEPARATION_ACTION_RETURN");
        result.setPackage(context.getPackageName());
        result.putExtra("status", true);
        result.putExtra("type", type);
        context.sendBroadcast(result);
    }
}
