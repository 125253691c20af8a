/*
 * Starts the launcher. It stores the app's folders and default preferences in static fields that
 * the rest of the launcher reads, runs the setup steps, and shows either the onboarding welcome or
 * the main menu. Two ExtraCore listeners connect it to other screens: any value under
 * "launch_game" starts MainActivity, and a nick under "mojang_login_todo" is saved as the current
 * local account and then announced under "cobblemon_account_updated". Both are registered in
 * onCreate and removed in onDestroy.
 */
package net.telvira.pojavlaunch;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import net.telvira.pojavlaunch.cobblemon.CobblemonOnboarding;
import net.telvira.pojavlaunch.cobblemon.CobblemonSetup;
import net.telvira.pojavlaunch.extra.ExtraCore;
import net.telvira.pojavlaunch.extra.ExtraListener;
import net.telvira.pojavlaunch.fragments.CobblemonWelcomeFragment;
import net.telvira.pojavlaunch.fragments.MainMenuFragment;
import net.telvira.pojavlaunch.prefs.LauncherPreferences;
import net.telvira.pojavlaunch.value.MinecraftAccount;

/** The launcher: sets up the game, then shows the onboarding or the main menu. */
public class LauncherActivity extends AppCompatActivity {
    private static final String TAG = "LauncherActivity";

    /**
     * Returning false keeps the listener registered, so every later "launch_game" value starts the
     * game screen again; the value itself is ignored.
     */
    private final ExtraListener<Boolean> mLaunchGameListener = (key, value) -> {
        startActivity(new Intent(this, MainActivity.class));
        return false;
    };

    /** After a login or register: {nick, ""} becomes the current local game account. */
    private final ExtraListener<String[]> mLoginTodoListener = (key, value) -> {
        MinecraftAccount account = new MinecraftAccount();
        account.username = value[0];
        // A failed save is only logged; the account is then not made current, yet the nick is
        // still announced below.
        try {
            account.save();
            PojavProfile.setCurrentProfile(this, account.username);
        } catch (Exception e) {
            Log.e(TAG, "Falha ao salvar a conta " + account.username, e);
        }
        ExtraCore.setValue("cobblemon_account_updated", account.username);
        return false;
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These statics must be set before the setup calls and listeners below, since account,
        // profile and runtime paths are built from them; e.g. a files dir of /data/x/files gives
        // /data/x/files/.minecraft and /data/x/files/accounts.
        Tools.DIR_GAME_HOME = getFilesDir().getAbsolutePath();
        Tools.DIR_GAME_NEW = Tools.DIR_GAME_HOME + "/.minecraft";
        Tools.DIR_ACCOUNT_NEW = Tools.DIR_GAME_HOME + "/accounts";
        LauncherPreferences.DEFAULT_PREF = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.activity_launcher);

        CobblemonSetup.ensureVersionsDeployed(this);
        CobblemonSetup.ensureSetup(this);
        ExtraCore.addExtraListener("launch_game", mLaunchGameListener);
        ExtraCore.addExtraListener("mojang_login_todo", mLoginTodoListener);

        // On recreation the fragment manager restores the shown fragment itself, and replacing it
        // again would discard the restored one.
        if (savedInstanceState == null) {
            boolean onboarding = CobblemonOnboarding.inProgress(this);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container_fragment,
                            onboarding ? CobblemonWelcomeFragment.class : MainMenuFragment.class, null,
                            onboarding ? CobblemonWelcomeFragment.TAG : MainMenuFragment.TAG)
                    .commit();
        }
    }

    @Override
    protected void onDestroy() {
        // ExtraCore keeps listeners in static lists, and these lambdas hold the activity, so
        // without removal they would outlive it and keep starting screens from it.
        ExtraCore.removeExtraListenerFromValue("launch_game", mLaunchGameListener);
        ExtraCore.removeExtraListenerFromValue("mojang_login_todo", mLoginTodoListener);
        super.onDestroy();
    }
}
