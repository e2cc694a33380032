// Stand-in for the Knox SDK's KioskMode (only held by the app, no member called).
package com.samsung.android.knox.kiosk;

public class KioskMode {
}
