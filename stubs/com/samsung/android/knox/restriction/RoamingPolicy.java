// Stand-in for the Knox SDK's RoamingPolicy (only held by the app, no member called).
package com.samsung.android.knox.restriction;

public class RoamingPolicy {
}
