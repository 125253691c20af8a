/*
 * Keeps the current account's name in its own private preference file and loads that account's
 * saved JSON through MinecraftAccount on request. The name stored here is an account name,
 * separate from the launcher profile id that the default preferences keep under the same key name.
 */
package net.telvira.pojavlaunch;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

import net.telvira.pojavlaunch.value.MinecraftAccount;

/** Which game account is the current one. */
public final class PojavProfile {
    private static final String PREFS = "pojav_profile";
    private static final String KEY_CURRENT = "currentProfile";

    private PojavProfile() {}

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The named account, or the current one when {@code profileName} is null; throws when there is none. */
    public static MinecraftAccount getCurrentProfileContent(Context ctx, String profileName) throws IOException {
        // An explicit name wins over the stored one; e.g. null with "nick" stored loads
        // accounts/nick.json, and a missing file surfaces as the IOException from
        // MinecraftAccount.load.
        String name = profileName != null ? profileName : getCurrentProfileName(ctx);
        if (name == null) throw new IOException("Nenhuma conta atual");
        return MinecraftAccount.load(name);
    }

    public static String getCurrentProfileName(Context ctx) {
        return prefs(ctx).getString(KEY_CURRENT, null);
    }

    /** Makes the named account current; null clears it. */
    public static void setCurrentProfile(Context ctx, String name) {
        // commit writes synchronously, so the change is on disk before this returns.
        if (name == null) prefs(ctx).edit().remove(KEY_CURRENT).commit();
        else prefs(ctx).edit().putString(KEY_CURRENT, name).commit();
    }
}
