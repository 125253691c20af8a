/*
 * Decides who is logged in by checking the launcher's current profile account first and the
 * credentials in AuthStore second, and removes all of these on logout. Profile access is guarded,
 * so a missing or unreadable profile counts as having no account instead of throwing.
 */
package net.telvira.pojavlaunch.cobblemon.login;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;

import net.telvira.pojavlaunch.PojavProfile;
import net.telvira.pojavlaunch.Tools;
import net.telvira.pojavlaunch.value.MinecraftAccount;

public final class LoginState {

    private LoginState() {}

    @Nullable
    private static MinecraftAccount currentAccount(@NonNull Context ctx) {
        // Any Throwable raised while loading the profile, errors included, becomes null.
        try {
            return PojavProfile.getCurrentProfileContent(ctx, null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    @Nullable
    public static String currentNick(@NonNull Context ctx) {
        MinecraftAccount acc = currentAccount(ctx);
        // The username is returned untrimmed; a blank one falls through to the stored name.
        if (acc != null && acc.username != null && !acc.username.trim().isEmpty()) {
            return acc.username;
        }
        // The stored name counts only when AuthStore also holds a password of at least PASS_MIN
        // characters.
        if (AuthStore.isLoggedIn(ctx)) {
            String n = AuthStore.get(ctx, "name");
            if (n != null && !n.trim().isEmpty()) return n;
        }
        return null;
    }

    public static boolean isLoggedIn(@NonNull Context ctx) {
        return currentNick(ctx) != null;
    }

    public static boolean isMicrosoft(@NonNull Context ctx) {
        MinecraftAccount acc = currentAccount(ctx);
        return acc != null && acc.isMicrosoft;
    }

    public static void logout(@NonNull Context ctx) {
        // Each step has its own guard so a failure still lets the rest run: stored credentials
        // first, then the token file, then the account file, and last the current-profile
        // selection.
        try { AuthStore.logout(ctx); } catch (Throwable ignored) {}
        try { TokenFileUtils.clear(); } catch (Throwable ignored) {}
        try {
            String currentName = PojavProfile.getCurrentProfileName(ctx);
            if (currentName != null && !currentName.isEmpty()) {
                // The account file is named after the current profile, with ".json" added, in the
                // new account directory.
                File acctFile = new File(Tools.DIR_ACCOUNT_NEW, currentName + ".json");
                if (acctFile.exists()) acctFile.delete();
            }
            PojavProfile.setCurrentProfile(ctx, null);
        } catch (Throwable ignored) {}
    }
}
