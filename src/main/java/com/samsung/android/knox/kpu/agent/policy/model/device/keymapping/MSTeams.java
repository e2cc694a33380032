package com.samsung.android.knox.kpu.agent.policy.model.device.keymapping;

/**
 * The broadcast the key mapping service sends to Microsoft Teams when the push-to-talk key is
 * pressed or released, with the time of the key event.
 */
public final class MSTeams {
    public static final String APP_PACKAGE_NAME = "com.microsoft.teams";
    public static final String ACTION_KEY_PRESS_DOWN = "com.microsoft.teams.action.KEY_PRESS_DOWN";
    public static final String ACTION_KEY_PRESS_UP = "com.microsoft.teams.action.KEY_PRESS_UP";
    public static final String EXTRA_KEY_PRESS_TIMESTAMP = "com.microsoft.teams.extra.KEY_PRESS_TIMESTAMP";

    private MSTeams() {
    }
}
