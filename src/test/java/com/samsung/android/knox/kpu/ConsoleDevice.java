package com.samsung.android.knox.kpu;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.os.UserManager;
import android.view.View;

import androidx.work.impl.WorkManagerImpl;

import com.samsung.android.knox.SemPersonaManager;
import com.samsung.android.wifi.SemWifiManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part for tests and the start harness, nothing more.
 * <ul>
 * <li>The device as the console leaves it, set up before KPUApplication.onCreate runs: name one of the shadows
 * {@link DeviceOwner}, {@link ProfileOwner}, {@link OrgOwnedProfile}, {@link OrgOwnedPersonal} or {@link FromProperty} (-Dkpu.mode=DO|PO|WPC) in {@code @Config(shadows=…)}.
 * Robolectric still creates the manifest's KPUApplication; the shadow sets the device up (with Samsung's "sem_wifi" and "persona" services), then runs its onCreate.</li>
 * <li>The console: {@link #bundleOf} turns a managed-configuration JSON into the restrictions Bundle, {@link #push}
 * sets it as the app's restrictions and sends the change broadcast.</li>
 * <li>What Android runs: {@link #run} starts and stops the services the app asks for, runs the main looper, waits
 * for the app's looper threads and WorkManager, and lets time pass for delayed messages and work (name
 * {@code instrumentedPackages = "androidx.work"} in {@code @Config} so WorkManager reads the shadow clock).
 * {@link #launch} opens the launcher activity, {@link #screenshot} saves a PNG of an activity
 * ({@code @GraphicsMode(NATIVE)}).</li>
 * </ul>
 */
public final class ConsoleDevice {
    /** The console's agent app: device owner, or profile owner of the managed profile KPU runs in. */
    public static final String AGENT_PACKAGE = "com.example.console.agent";
    public static final ComponentName AGENT_ADMIN = new ComponentName(AGENT_PACKAGE, AGENT_PACKAGE + ".AdminReceiver");
    /** The broadcast the device sends KPU when its managed configuration has changed. */
    public static final String CHANGE_ACTION = "com.samsung.android.knox.intent.action.NOTIFY_KPU_INTERNAL";

    private static final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    private static int startId;

    private ConsoleDevice() {}

    @ForType(KPUApplication.class)
    interface KPUApplicationReflector {
        @Direct
        void onCreate();
    }

    /** The console's agent is device owner. */
    @Implements(KPUApplication.class)
    public static class DeviceOwner extends ShadowApplication {
        @RealObject KPUApplication app;

        @Implementation
        protected void onCreate() { start(app, "DO"); }
    }

    /** KPU runs in a managed profile whose profile owner is the console's agent. */
    @Implements(KPUApplication.class)
    public static class ProfileOwner extends ShadowApplication {
        @RealObject KPUApplication app;

        @Implementation
        protected void onCreate() { start(app, "PO"); }
    }

    /** Like {@link ProfileOwner}, on a device the organisation owns (work profile on a company-owned device). */
    @Implements(KPUApplication.class)
    public static class OrgOwnedProfile extends ShadowApplication {
        @RealObject KPUApplication app;

        @Implementation
        protected void onCreate() { start(app, "WPC"); }
    }

    /** KPU in the personal profile of a device the organisation owns; the console's agent owns the work profile. */
    @Implements(KPUApplication.class)
    public static class OrgOwnedPersonal extends ShadowApplication {
        @RealObject KPUApplication app;

        @Implementation
        protected void onCreate() { start(app, "WPC-PERSONAL"); }
    }

    /** The mode given by -Dkpu.mode (DO when unset). */
    @Implements(KPUApplication.class)
    public static class FromProperty extends ShadowApplication {
        @RealObject KPUApplication app;

        @Implementation
        protected void onCreate() { start(app, System.getProperty("kpu.mode", "DO")); }
    }

    private static void start(KPUApplication app, String mode) {
        freshProcess();
        setUp(app, mode);
        reflector(KPUApplicationReflector.class, app).onCreate();
    }

    /**
     * Android starts each app in a new process; Robolectric keeps one class loader for the tests of a run, so the
     * app's process-wide singletons, its threads, the console's received states and WorkManager are dropped here.
     */
    private static void freshProcess() {
        String[][] singletons = {{"kpu.owner.PolicyManager", "instance"}, {"app.kpu.util.WorkHandler", "instance"},
                {"app.kpu.util.DeviceState", "instance"}, {"app.kpu.util.FileLogManager", "instance"},
                {"app.kpu.util.PolicyPushThrottle", "sRecordDiff"}, {"app.kpu.monitor.PackageEventDelegator", "instance"},
                {"app.kpu.monitor.AppUninstallReapplyManager", "instance"}, {"app.policy.parser.ManagedConfigParser", "instance"},
                {"app.policy.parser.ManagedConfigManager", "instance"}, {"app.license.LicenseManager", "instance"},
                {"com.samsung.android.knox.kpu.agent.ui.UIManager", "instance"},
                {"com.samsung.android.knox.kpu.agent.report.ReportManager", "sInstance"},
                {"com.samsung.android.knox.kpu.PolicyPreferences", "instance"},
                {"androidx.localbroadcastmanager.content.LocalBroadcastManager", "mInstance"}};
        for (String[] singleton : singletons) {
            try {
                ReflectionHelpers.setStaticField(Class.forName(singleton[0]), singleton[1], null);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        androidx.enterprise.feedback.KeyedAppStatesReporter.SENT_STATES.clear();
        resetWorkManager();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                looper.quit();
            }
        }
    }

    /**
     * Runs the app in its default process, installs the console's agent and makes it device owner ("DO") or profile
     * owner of a managed profile ("PO"; "WPC" on an organisation-owned device; "WPC-PERSONAL": KPU on that device's
     * personal side).
     */
    public static void setUp(Context context, String mode) {
        services.clear();
        // the default process, named after the package as Android names it; Robolectric leaves both names unset
        context.getApplicationInfo().processName = context.getPackageName();
        ShadowApplication.setProcessName(context.getPackageName());
        PackageInfo agent = new PackageInfo();
        agent.packageName = AGENT_PACKAGE;
        agent.applicationInfo = new ApplicationInfo();
        agent.applicationInfo.packageName = AGENT_PACKAGE;
        ActivityInfo receiver = new ActivityInfo();
        receiver.packageName = AGENT_PACKAGE;
        receiver.name = AGENT_ADMIN.getClassName();
        receiver.applicationInfo = agent.applicationInfo;
        agent.receivers = new ActivityInfo[] {receiver};
        shadowOf(context.getPackageManager()).installPackage(agent);
        // Samsung's system services, as the device serves them
        ShadowContextImpl base = Shadow.extract(((ContextWrapper) context).getBaseContext());
        base.setSystemService("sem_wifi", new SemWifiManager());
        base.setSystemService("persona", new SemPersonaManager());
        DevicePolicyManager dpm = context.getSystemService(DevicePolicyManager.class);
        shadowOf(dpm).setActiveAdmin(AGENT_ADMIN);
        switch (mode) {
            case "DO":
                shadowOf(dpm).setDeviceOwner(AGENT_ADMIN);
                break;
            case "PO":
                shadowOf(context.getSystemService(UserManager.class)).setManagedProfile(true);
                shadowOf(dpm).setProfileOwner(AGENT_ADMIN);
                break;
            case "WPC":
                shadowOf(context.getSystemService(UserManager.class)).setManagedProfile(true);
                shadowOf(dpm).setProfileOwner(AGENT_ADMIN);
                shadowOf(dpm).setOrganizationOwnedDeviceWithManagedProfile(true);
                break;
            case "WPC-PERSONAL":
                shadowOf(dpm).setOrganizationOwnedDeviceWithManagedProfile(true);
                break;
            default:
                throw new IllegalArgumentException("mode is DO, PO or WPC: " + mode);
        }
    }

    /** Grants the console's agent these permissions, as the device does for those its manifest requests. */
    public static void grantAgentPermissions(Context context, String... permissions) throws Exception {
        PackageInfo agent = context.getPackageManager().getPackageInfo(AGENT_PACKAGE, android.content.pm.PackageManager.GET_RECEIVERS);
        agent.requestedPermissions = permissions;
        agent.requestedPermissionsFlags = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            agent.requestedPermissionsFlags[i] = PackageInfo.REQUESTED_PERMISSION_GRANTED;
        }
        shadowOf(context.getPackageManager()).installPackage(agent);
    }

    /**
     * The restrictions Bundle of a managed-configuration JSON: objects become Bundles, arrays of objects
     * Parcelable[] of Bundles, arrays of strings String[]; booleans, ints and strings stay as they are.
     */
    public static Bundle bundleOf(String json) throws JSONException {
        return toBundle(new JSONObject(json));
    }

    private static Bundle toBundle(JSONObject json) throws JSONException {
        Bundle bundle = new Bundle();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.get(key);
            if (value instanceof JSONObject) {
                bundle.putBundle(key, toBundle((JSONObject) value));
            } else if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                if (array.length() > 0 && array.get(0) instanceof String) {
                    String[] strings = new String[array.length()];
                    for (int i = 0; i < strings.length; i++) {
                        strings[i] = array.getString(i);
                    }
                    bundle.putStringArray(key, strings);
                } else {
                    Parcelable[] bundles = new Parcelable[array.length()];
                    for (int i = 0; i < bundles.length; i++) {
                        bundles[i] = toBundle(array.getJSONObject(i));
                    }
                    bundle.putParcelableArray(key, bundles);
                }
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof String) {
                bundle.putString(key, (String) value);
            } else {
                throw new JSONException("not a restriction value: " + key + " = " + value);
            }
        }
        return bundle;
    }

    /** Sets the app's managed configuration as the console does and sends the change broadcast. */
    public static void push(Context context, Bundle restrictions) {
        shadowOf(context.getSystemService(RestrictionsManager.class)).setApplicationRestrictions(restrictions);
        shadowOf(context.getSystemService(UserManager.class)).setApplicationRestrictions(context.getPackageName(), restrictions);
        context.sendBroadcast(new Intent(CHANGE_ACTION).setPackage(context.getPackageName()));
    }

    /**
     * Runs what Android would until nothing is left to run, or the device clock has moved on by timeLimit (tasks due
     * later stay queued), or realLimit has passed on the wall clock.
     */
    public static void run(Application app, Duration timeLimit, Duration realLimit) throws InterruptedException {
        long clockEnd = SystemClock.uptimeMillis() + timeLimit.toMillis();
        long realEnd = System.nanoTime() + realLimit.toNanos();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (System.nanoTime() < realEnd) {
            runServices(app);
            main.idle();
            drainWorkManager();
            if (busy(app)) {
                Thread.sleep(10);
                continue;
            }
            Thread.sleep(50);
            if (!main.isIdle() || busy(app)) {
                continue;
            }
            long next = Long.MAX_VALUE;
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                Duration at = shadowOf(looper).getNextScheduledTaskTime();
                if (looper.getThread().isAlive() && !at.isZero()) {
                    next = Math.min(next, at.toMillis());
                }
            }
            if (next > clockEnd) {
                return;
            }
            main.idleFor(Duration.ofMillis(Math.max(0, next - SystemClock.uptimeMillis())));
        }
    }

    /** The running instance of a service the app started (as dumpsys reaches it), or null. */
    public static <T extends Service> T service(Class<T> type) {
        for (ServiceController<? extends Service> service : services.values()) {
            if (type.isInstance(service.get())) {
                return type.cast(service.get());
            }
        }
        return null;
    }

    /** Whether the app's flow handler has logged taking up this event (KPU_START, …). */
    public static boolean handled(String event) {
        return ShadowLog.getLogs().stream().anyMatch(log -> log.tag.endsWith("KPUFlowHandler")
                && log.msg.equals("@handleMessage -> #################### " + event + " ####################"));
    }

    /** Services waiting to be started or stopped, a looper thread not idle, or WorkManager running work. */
    private static boolean busy(Application app) {
        if (shadowOf(app).peekNextStartedService() != null) {
            return true;
        }
        for (ServiceController<? extends Service> service : services.values()) {
            if (shadowOf(service.get()).isStoppedBySelf()) {
                return true;
            }
        }
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive() && !shadowOf(looper).isIdle()) {
                return true;
            }
        }
        WorkManagerImpl workManager = WorkManagerImpl.getInstance();
        return workManager != null && workManager.getProcessor().hasWork();
    }

    /**
     * Drops the WorkManager of an earlier test in the same sandbox (it would run workers with that test's
     * application); the app's Configuration.Provider then starts a new one on first use.
     */
    public static void resetWorkManager() {
        WorkManagerImpl.setDelegate(null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
    }

    /** Waits until WorkManager's task thread has done what was queued on it so far (enqueues, cancels, queries). */
    private static void drainWorkManager() throws InterruptedException {
        WorkManagerImpl workManager = WorkManagerImpl.getInstance();
        if (workManager != null) {
            CountDownLatch done = new CountDownLatch(1);
            workManager.getWorkTaskExecutor().executeOnTaskThread(done::countDown);
            done.await(10, TimeUnit.SECONDS);
        }
    }

    /** Creates and starts the services the app started, destroys those stopped or stopped by themselves. */
    private static void runServices(Application app) {
        ShadowApplication shadow = shadowOf(app);
        for (Intent intent; (intent = shadow.getNextStartedService()) != null; ) {
            ComponentName name = intent.getComponent() != null ? intent.getComponent()
                    : app.getPackageManager().resolveService(intent, 0).getComponentInfo().getComponentName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                try {
                    service = Robolectric.buildService(Class.forName(name.getClassName()).asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(name, service);
            }
            service.get().onStartCommand(intent, 0, ++startId);
            stopIfStoppedBySelf(name);
        }
        for (Intent intent; (intent = shadow.getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent());
            if (service != null) {
                service.destroy();
            }
        }
        for (ComponentName name : new ArrayList<>(services.keySet())) {
            stopIfStoppedBySelf(name);
        }
    }

    private static void stopIfStoppedBySelf(ComponentName name) {
        ServiceController<? extends Service> service = services.get(name);
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            services.remove(name).destroy();
        }
    }

    /** Opens the activity the launcher would: the app's MAIN/LAUNCHER entry as PackageManager resolves it. */
    public static Activity launch(Context context) throws ClassNotFoundException {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        ActivityInfo activity = context.getPackageManager().queryIntentActivities(intent, 0).get(0).activityInfo;
        intent.setClassName(activity.packageName, activity.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return Robolectric.buildActivity(Class.forName(activity.name).asSubclass(Activity.class), intent).setup().get();
    }

    /** Draws the activity's window into a PNG file. */
    public static File screenshot(Activity activity, File file) throws IOException {
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
