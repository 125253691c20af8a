/*
 * Holds the default preferences in a static field so any class can use them without a Context; it
 * stays null until set.
 */
package net.telvira.pojavlaunch.prefs;

import android.content.SharedPreferences;

public final class LauncherPreferences {
    /** The app's default preferences; set by LauncherActivity when the app starts. */
    public static SharedPreferences DEFAULT_PREF;

    private LauncherPreferences() {}
}
