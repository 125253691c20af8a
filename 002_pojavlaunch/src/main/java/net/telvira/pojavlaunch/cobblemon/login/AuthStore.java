/*
 * Wraps one private SharedPreferences file that holds login values such as name, email and
 * password as plain strings; LoginState reads it as a fallback and clears it on logout.
 */
package net.telvira.pojavlaunch.cobblemon.login;

import android.content.Context;
import android.content.SharedPreferences;

public final class AuthStore {

    private static final String PREFS = "CobblemonAuth";

    private AuthStore() {}

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String get(Context ctx, String k) {
        // Missing keys come back as "", not null.
        return prefs(ctx).getString(k, "");
    }
    public static void set(Context ctx, String k, String v) {
        // apply updates the in-memory values at once but writes to disk asynchronously.
        prefs(ctx).edit().putString(k, v).apply();
    }

    /**
     * Logged in means a stored name and a password of at least AuthApiClient.PASS_MIN chars.
     */
    public static boolean isLoggedIn(Context ctx) {
        String n = get(ctx, "name");
        String p = get(ctx, "password");
        return n != null && !n.isEmpty() && p != null && p.length() >= AuthApiClient.PASS_MIN;
    }

    public static void logout(Context ctx) {
        // Only these five keys are removed; any other key written through set stays.
        prefs(ctx).edit()
                .remove("name").remove("email").remove("password")
                .remove("last").remove("token")
                .apply();
    }
}
