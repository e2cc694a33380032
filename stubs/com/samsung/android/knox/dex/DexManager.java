// Stand-in for the Knox SDK's DexManager: keeps each value and list it is given (in values, by setter name); calls succeed.
package com.samsung.android.knox.dex;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.Rect;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DexManager {
    public final Map<String, Object> values = Collections.synchronizedMap(new HashMap<>());
    private final Set<String> disabledPackages = Collections.synchronizedSet(new LinkedHashSet<>());

    private int put(String key, Object value) {
        values.put(key, value);
        return 0;
    }

    private boolean set(String key, Object value) {
        values.put(key, value);
        return true;
    }

    public boolean allowScreenTimeoutChange(boolean allow) { return set("allowScreenTimeoutChange", allow); }
    public boolean enforceEthernetOnly(boolean enforce) { return set("enforceEthernetOnly", enforce); }
    public boolean enforceVirtualMacAddress(boolean enforce) { return set("enforceVirtualMacAddress", enforce); }
    public boolean setDexDisabled(boolean disabled) { return set("setDexDisabled", disabled); }
    public int allowAutoOpenLastApp(int state) { return put("allowAutoOpenLastApp", state); }
    public int setHDMIAutoEnterState(int state) { return put("setHDMIAutoEnterState", state); }
    public int setHomeAlignment(int alignment) { return put("setHomeAlignment", alignment); }
    public int setScreenTimeout(int timeout) { return put("setScreenTimeout", timeout); }
    public int setShowIMEWithHardKeyboard(int value) { return put("setShowIMEWithHardKeyboard", value); }
    public int removeShortcut(ComponentName component) { values.remove("addShortcut:" + component.flattenToString()); return put("removeShortcut:" + component.flattenToString(), true); }
    public int removeURLShortcut(String url, ComponentName component) { values.remove("addURLShortcut:" + url); return put("removeURLShortcut:" + url, true); }
    /**
     * The image stream, crop hint and backup flag are ignored and only the which value is
     * recorded, whereas Knox applies the image as the DeX wallpaper.
     */
    public int setWallpaper(Context context, InputStream data, Rect visibleCropHint, boolean allowBackup, int which) { return put("setWallpaper" + which, true); }
    /**
     * The stream is never read: only whether one was passed is kept, and no logo is set as Knox
     * would.
     */
    public int setLoadingLogo(Context context, InputStream data) { return put("setLoadingLogo", data != null); }
    public int setSkipOverscan(boolean skip) { return put("setSkipOverscan", skip); }
    public int setAppsHiddenInDrawer(List<String> packages) { return put("setAppsHiddenInDrawer", new ArrayList<>(packages)); }
    public int addShortcut(int x, int y, ComponentName component) { return put("addShortcut:" + component.flattenToString(), x + "," + y); }
    public int addURLShortcut(int x, int y, String url, String title, ComponentName component) { return put("addURLShortcut:" + url, x + "," + y); }

    public int setForegroundModePackageList(int mode, List<String> packages) {
        put("setForegroundModePackageMode", mode);
        return put("setForegroundModePackageList", new ArrayList<>(packages));
    }

    @SuppressWarnings("unchecked")
    public List<String> getForegroundModePackageList() {
        Object value = values.get("setForegroundModePackageList");
        return value == null ? new ArrayList<>() : new ArrayList<>((List<String>) value);
    }

    public int addPackageToDisableList(String packageName) {
        disabledPackages.add(packageName);
        return 0;
    }

    public int removePackageFromDisableList(String packageName) {
        disabledPackages.remove(packageName);
        return 0;
    }

    public List<String> getPackagesFromDisableList() {
        synchronized (disabledPackages) {
            return new ArrayList<>(disabledPackages);
        }
    }
}
