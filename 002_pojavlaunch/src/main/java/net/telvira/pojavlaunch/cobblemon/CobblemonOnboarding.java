/*
 * Stores terms acceptance in shared preferences and combines it with the login state: onboarding
 * counts as in progress until the stored terms version equals CobblemonConfig.TERMS_VERSION and
 * the user is logged in.
 */
package net.telvira.pojavlaunch.cobblemon;

import android.content.Context;
import android.content.SharedPreferences;

import net.telvira.pojavlaunch.cobblemon.login.LoginState;

/**
 * Estado do onboarding — termos aceitos e se o onboarding (termos e/ou login)
 * ainda está em andamento.
 */
public final class CobblemonOnboarding {

    private CobblemonOnboarding() { }

    private static SharedPreferences sp(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean termsAccepted(Context ctx) {
        // Versions are compared rather than a boolean flag, so raising TERMS_VERSION makes every
        // earlier acceptance read as not accepted.
        return CobblemonConfig.TERMS_VERSION.equals(sp(ctx).getString(KEY_TERMS, ""));
    }

    /**
     * The timestamp is stored alongside the version but is not read anywhere in this class.
     */
    public static void acceptTerms(Context ctx, long timestamp) {
        sp(ctx).edit()
                .putString(KEY_TERMS, CobblemonConfig.TERMS_VERSION)
                .putLong(KEY_TERMS_AT, timestamp)
                .apply();
    }

    /** O onboarding (termos e/ou login) ainda falta? */
    public static boolean inProgress(Context ctx) {
        return !termsAccepted(ctx) || !LoginState.isLoggedIn(ctx);
    }

    private static final String PREFS = "CobblemonPrefs";
    private static final String KEY_TERMS = "terms_accepted_version";
    private static final String KEY_TERMS_AT = "terms_accepted_at";
}
