/*
 * Holds the launcher's shared paths, a main-thread handler, and helpers for moving between
 * fragments in the launcher's container, opening links, and finding or deleting mod files by name.
 * The directory fields are null until LauncherActivity.onCreate sets them, so the mod helpers and
 * anything that builds paths from them must run after it.
 */
package net.telvira.pojavlaunch;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.io.File;

import net.telvira.pojavlaunch.fragments.MainMenuFragment;

public final class Tools {
    /** The launcher's home: latestlog.txt, controlmap/, runtimes/. Set by LauncherActivity. */
    public static String DIR_GAME_HOME;
    /** The game folder: versions/, mods/, config/, resourcepacks/, the token file. */
    public static String DIR_GAME_NEW;
    /** One {@code <name>.json} per account. */
    public static String DIR_ACCOUNT_NEW;

    /**
     * Posts work to the main looper from any thread; created when the class loads.
     */
    public static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private Tools() {}

    /** Shows the fragment in the launcher's container, on the back stack so back returns. */
    public static void swapFragment(FragmentActivity activity, Class<? extends Fragment> fragmentClass,
                                    String tag, Bundle args) {
        activity.getSupportFragmentManager().beginTransaction()
                .setReorderingAllowed(true)
                .replace(R.id.container_fragment, fragmentClass, args, tag)
                .addToBackStack(tag)
                .commit();
    }

    /** Empties the back stack and shows the main menu, also when it was never on it. */
    public static void backToMainMenu(FragmentActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        // Pops every entry; the replace below then shows the main menu whatever was there, leaving
        // nothing for back to return to.
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fm.beginTransaction()
                .setReorderingAllowed(true)
                .replace(R.id.container_fragment, MainMenuFragment.class, null, MainMenuFragment.TAG)
                .commit();
    }

    public static void openURL(FragmentActivity activity, String url) {
        // The URL is parsed as given, and the system picks the app that views it.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Whether a file in the game's mods/ folder has {@code word} in its name. */
    public static boolean hasMods(String word) {
        return modsNamed(word).length > 0;
    }

    public static void deleteSodiumMods() {
        // Deletes every file in mods/ whose name contains "sodium" in any letter case.
        for (File mod : modsNamed("sodium")) mod.delete();
    }

    private static File[] modsNamed(String word) {
        File[] mods = new File(DIR_GAME_NEW, "mods").listFiles(
                (dir, name) -> name.toLowerCase().contains(word.toLowerCase()));
        // listFiles gives null when mods/ is missing or unreadable; an empty array spares callers
        // a null check.
        return mods == null ? new File[0] : mods;
    }
}
