// Stand-in for the Knox SDK's ApnSettingsPolicy (only held by the app, no member called).
package com.samsung.android.knox.net.apn;

public class ApnSettingsPolicy {
}
