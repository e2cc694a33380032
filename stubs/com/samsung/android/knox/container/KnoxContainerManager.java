// Stand-in for the Knox SDK's KnoxContainerManager: the same policy objects each time; a self-uninstall request is only recorded (selfUninstalled).
package com.samsung.android.knox.container;

import com.samsung.android.knox.ddar.DualDARPolicy;

public class KnoxContainerManager {
    private final ContainerConfigurationPolicy containerConfigurationPolicy = new ContainerConfigurationPolicy();
    private final DualDARPolicy dualDARPolicy = new DualDARPolicy();
    private final RCPPolicy rcpPolicy = new RCPPolicy();

    public static volatile boolean selfUninstalled;

    public static boolean doSelfUninstall() {
        selfUninstalled = true;
        return true;
    }

    public ContainerConfigurationPolicy getContainerConfigurationPolicy() {
        return containerConfigurationPolicy;
    }

    public DualDARPolicy getDualDARPolicy() {
        return dualDARPolicy;
    }

    public RCPPolicy getRCPPolicy() {
        return rcpPolicy;
    }
}
