/*
 * Drives the launcher's main screen. It wires the buttons to other screens, links, the store page
 * and a play action, and shows the current login on two labels. Pressing play runs a chain:
 * CobblemonSetup prepares the modpack behind a full-screen progress dialog, an optional credential
 * login refreshes the stored token, and then ExtraCore publishes "launch_game". The mLaunching
 * flag is shared across this chain so repeated taps start it only once, and the callbacks shown
 * clear it on their paths. An ExtraCore listener, registered in onViewCreated and removed in
 * onDestroyView, refreshes the login labels when the account changes.
 */
package net.telvira.pojavlaunch.fragments;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.kdt.mcgui.mcVersionSpinner;

import net.telvira.pojavlaunch.CustomControlsActivity;
import net.telvira.pojavlaunch.R;
import net.telvira.pojavlaunch.Tools;
import net.telvira.pojavlaunch.cobblemon.CobblemonConfig;
import net.telvira.pojavlaunch.cobblemon.CobblemonInsets;
import net.telvira.pojavlaunch.cobblemon.CobblemonSetup;
import net.telvira.pojavlaunch.cobblemon.SkewBackground;
import net.telvira.pojavlaunch.cobblemon.login.AuthApiClient;
import net.telvira.pojavlaunch.cobblemon.login.AuthStore;
import net.telvira.pojavlaunch.cobblemon.login.LoginState;
import net.telvira.pojavlaunch.cobblemon.login.TokenFileUtils;
import net.telvira.pojavlaunch.extra.ExtraCore;
import net.telvira.pojavlaunch.extra.ExtraListener;
import net.telvira.pojavlaunch.prefs.LauncherPreferences;
import net.telvira.pojavlaunch.prefs.screens.LauncherPreferenceFragment;

import org.json.JSONObject;

public class MainMenuFragment extends Fragment {
    public static final String TAG = "MainMenuFragment";

    public MainMenuFragment() {
        super(R.layout.fragment_launcher);
    }

    private Dialog mModpackDialog;
    private ProgressBar mModpackBar;
    private TextView mModpackStatus;
    private mcVersionSpinner mVersionSpinner;
    /**
     * Set at the start of startGame and cleared in onReady when the fragment is detached, in
     * onError, and in launchOnUi. While it is true, further play taps return at once.
     */
    private boolean mLaunching = false; // Avoid duplicates


    /**
     * Hops to the UI thread before touching views. The isAdded check keeps requireActivity from
     * throwing once the fragment is detached.
     */
    private final ExtraListener<String> mAccountUpdatedListener = (key, value) -> {
        if (!isAdded()) return false;
        requireActivity().runOnUiThread(this::refreshLoginState);
        return false;
    };

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        CobblemonInsets.apply(v,
                v.findViewById(R.id.warriors_topbar),
                v.findViewById(R.id.warriors_bottom)
        );

        // Each view lookup is null-checked, so a layout missing any of these ids still binds the
        // rest.
        View playButton = v.findViewById(R.id.play_button);
        if (playButton != null) {
            playButton.setOnClickListener(button -> startGame());
        }

        View editProfileButton = v.findViewById(R.id.edit_profile_button);
        if (editProfileButton != null) {
            editProfileButton.setOnClickListener(view ->
                    Tools.swapFragment(requireActivity(), LocalLoginFragment.class, LocalLoginFragment.TAG, null)
            );
        }

        // Runs before the listener is registered so the labels are correct even if no account
        // event ever arrives.
        refreshLoginState();
        ExtraCore.addExtraListener("cobblemon_account_updated", mAccountUpdatedListener);

        View settingsButton = v.findViewById(R.id.warriors_menu_button);
        if (settingsButton != null) {
            settingsButton.setOnClickListener(view ->
                    Tools.swapFragment(requireActivity(), LauncherPreferenceFragment.class, "SETTINGS_FRAGMENT", null)
            );
        }

        View communityButton = v.findViewById(R.id.home_button);
        if (communityButton != null) {
            communityButton.setOnClickListener(view ->
                    openUrlOrSoon("https://community.example/channel-1")
            );
        }

        // Opens the same link as the community button above.
        View discordButton = v.findViewById(R.id.warn_2_button);
        if (discordButton != null) {
            discordButton.setOnClickListener(view ->
                    openUrlOrSoon("https://community.example/channel-1")
            );
        }

        View storeButton = v.findViewById(R.id.warn_1_button);
        if (storeButton != null) {
            storeButton.setOnClickListener(view -> openPlayStore());
        }

        View controlsButton = v.findViewById(R.id.joystick_button);
        if (controlsButton != null) {
            controlsButton.setOnClickListener(view ->
                    startActivity(new Intent(requireContext(), CustomControlsActivity.class))
            );
        }

        View newsButton = v.findViewById(R.id.warn_3_button);
        if (newsButton != null) {
            newsButton.setOnClickListener(view ->
                    openUrlOrSoon("https://community.example/channel-2")
            );
        }

        TextView versionText = v.findViewById(R.id.warriors_version_text);
        if (versionText != null) versionText.setText(CobblemonConfig.LAUNCHER_VERSION);

        // density is the pixel size of 1dp, for example 3.0 on a 480dpi screen.
        final float density = getResources().getDisplayMetrics().density;

        // Fundo e animação de pulso do botão de jogar
        if (playButton != null) {
            playButton.setBackground(SkewBackground.solid(density));
            // Scales from 1 to 1.035 over 1500 ms, then reverses, forever, so one grow-and-shrink
            // cycle takes 3000 ms. A 200 px wide button peaks at about 207 px.
            ObjectAnimator sx = ObjectAnimator.ofFloat(playButton, "scaleX", 1f, 1.035f);
            ObjectAnimator sy = ObjectAnimator.ofFloat(playButton, "scaleY", 1f, 1.035f);
            for (ObjectAnimator a : new ObjectAnimator[]{sx, sy}) {
                a.setDuration(1500);
                a.setRepeatCount(ValueAnimator.INFINITE);
                a.setRepeatMode(ValueAnimator.REVERSE);
                a.setInterpolator(new AccelerateDecelerateInterpolator());
            }
            AnimatorSet pulse = new AnimatorSet();
            pulse.playTogether(sx, sy);
            pulse.start();
        }

        if (communityButton != null) communityButton.setBackground(SkewBackground.outline(density));
        if (editProfileButton != null) editProfileButton.setBackground(SkewBackground.chip(density));
        if (settingsButton != null) settingsButton.setBackground(SkewBackground.chip(density));

        // Kept in a field so onResume can reload profiles. onViewCreated runs before onResume, so
        // the field is set by then.
        mVersionSpinner = v.findViewById(R.id.mc_version_spinner);
    }

    private void startGame() {
        // Drops repeat taps while preparation, login or launch is still in progress.
        if (mLaunching) return;
        mLaunching = true;

        CobblemonSetup.ensureModpackReady(requireActivity(), new CobblemonSetup.ModpackListener() {
            @Override
            public void onProgress(int progress, String status) {
                // Checked once here because requireActivity throws when detached. It is checked
                // again inside the runnable because the fragment can detach before the posted code
                // runs.
                if (!isAdded()) return;

                requireActivity().runOnUiThread(() -> {
                    if (!isAdded()) return;

                    // Built on the first progress report and reused for later ones.
                    // dismissModpackDialog nulls it, so a later run builds a fresh one.
                    if (mModpackDialog == null) {
                        mModpackDialog = new Dialog(
                                requireContext(),
                                android.R.style.Theme_Black_NoTitleBar_Fullscreen
                        );

                        View modpackView = getLayoutInflater().inflate(R.layout.view_cobblemon_modpack_loading, null);
                        mModpackDialog.setContentView(modpackView);
                        // Not cancelable, so the user cannot close the progress screen while
                        // preparation continues.
                        mModpackDialog.setCancelable(false);

                        mModpackBar = modpackView.findViewById(R.id.modpack_bar);
                        mModpackStatus = modpackView.findViewById(R.id.modpack_status);

                        Window w = mModpackDialog.getWindow();
                        if (w != null) w.setLayout(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                        );

                        // Any exception from show, such as the window being gone, is swallowed;
                        // the bar and status fields are still updated.
                        try {
                            mModpackDialog.show();
                        } catch (Throwable ignored) {}
                    }

                    if (mModpackBar != null) mModpackBar.setProgress(progress);
                    // Shows the status, three spaces, then the percentage, e.g. status then "42%".
                    if (mModpackStatus != null) mModpackStatus.setText(status + "   " + progress + "%");
                });
            }

            @Override
            public void onReady() {
                // The dialog is dismissed before the isAdded check, so it never outlives a
                // detached fragment. Posted to the main looper: requireActivity() would throw here
                // once the fragment is gone.
                new Handler(Looper.getMainLooper()).post(() -> {
                    dismissModpackDialog();
                    if (!isAdded()) {
                        mLaunching = false;
                        return;
                    }
                    doTokenAndLaunch();
                });
            }

            @Override
            public void onError(String message) {
                // Clears mLaunching before the isAdded check so a detached fragment does not leave
                // it stuck. The retry button calls startGame again, which passes the guard because
                // the flag is already false.
                new Handler(Looper.getMainLooper()).post(() -> {
                    dismissModpackDialog();
                    mLaunching = false;
                    if (!isAdded()) return;

                    new AlertDialog.Builder(requireContext())
                            .setTitle("Não foi possível preparar o jogo")
                            .setMessage(message)
                            .setPositiveButton("Tentar novamente", (dialog, which) -> startGame())
                            .setNegativeButton("Fechar", null)
                            .show();
                });
            }
        });
    }

    /**
     * Can be called more than once. Nulling the bar and status fields stops later code from
     * updating views of a dismissed dialog.
     */
    private void dismissModpackDialog() {
        if (mModpackDialog != null) {
            try {
                mModpackDialog.dismiss();
            } catch (Throwable ignored) {}
            mModpackDialog = null;
        }
        mModpackBar = null;
        mModpackStatus = null;
    }

    private void doTokenAndLaunch() {
        // Uses the application context because the login callbacks below can run after the
        // fragment is gone.
        Context ctx = requireContext().getApplicationContext();
        String userOrEmail = AuthStore.get(ctx, "name");
        String password = AuthStore.get(ctx, "password");

        // With no stored name or password, the game launches without contacting the auth server or
        // rewriting the token file.
        if (userOrEmail == null || userOrEmail.isEmpty()
                || password == null || password.isEmpty()
                || "https://auth.launcher.example/".isEmpty()) {
            launchOnUi();
            return;
        }

        Toast.makeText(ctx, "Conectando…", Toast.LENGTH_SHORT).show();
        AuthApiClient api = new AuthApiClient("https://auth.launcher.example/");

        boolean isEmail = userOrEmail.contains("@");
        api.loginAsync(
                isEmail ? null : userOrEmail,
                isEmail ? userOrEmail : null,
                password,
                new AuthApiClient.ApiCallback<JsonObject>() {
                    @Override
                    public void onSuccess(AuthApiClient.ApiResult<JsonObject> result) {
                        // Reads "token" from the raw body with org.json; a parse error or a failed
                        // result leaves token null.
                        String token = null;
                        try {
                            if (result != null && result.success && result.rawBody != null) {
                                JSONObject root = new JSONObject(result.rawBody);
                                if (root.has("token")) token = root.getString("token");
                            }
                        } catch (Exception ignored) {}

                        // A new token goes into AuthStore and the token file. Otherwise the
                        // previously stored token, possibly null, is written to the file again.
                        if (token != null && !token.isEmpty()) {
                            AuthStore.set(ctx, "token", token);
                            TokenFileUtils.saveToken(token);
                        } else {
                            TokenFileUtils.saveToken(AuthStore.get(ctx, "token"));
                        }

                        launchOnUi();
                    }

                    @Override
                    public void onError(Exception e, AuthApiClient.ApiResult<JsonObject> result) {
                        // A failed login does not block the launch; the last stored token is
                        // written to the file and play continues.
                        TokenFileUtils.saveToken(AuthStore.get(ctx, "token"));
                        launchOnUi();
                    }
                }
        );
    }

    /**
     * The login callbacks may arrive off the main thread, so launching is moved to the UI thread.
     * The flag is cleared whether or not launching goes ahead.
     */
    private void launchOnUi() {
        if (!isAdded()) {
            mLaunching = false;
            return;
        }
        requireActivity().runOnUiThread(() -> {
            // Cleared before launchNow so that the sodium warning path, which returns without
            // launching, leaves play usable.
            mLaunching = false;
            launchNow();
        });
    }

    private void launchNow() {
        if (!isAdded()) return;

        // Sodium mods block the launch unless the "sodium_override" preference is true. Only the
        // delete button then launches; closing the dialog any other way leaves the game
        // unlaunched.
        if (Tools.hasMods("sodium") && !LauncherPreferences.DEFAULT_PREF.getBoolean("sodium_override", false)) {
            new AlertDialog.Builder(requireContext())
                    .setTitle(R.string.sodium_warning_title)
                    .setMessage(R.string.sodium_warning_message)
                    .setNeutralButton(R.string.delete_sodium, (dialog, which) -> {
                        Tools.deleteSodiumMods();
                        ExtraCore.setValue("launch_game", true);
                    })
                    .create()
                    .show();
            return;
        }

        ExtraCore.setValue("launch_game", true);
    }

    private void openUrlOrSoon(String url) {
        // A null or empty link shows a "coming soon" toast instead of opening anything.
        if (url == null || url.isEmpty()) {
            Toast.makeText(requireContext(), "Em breve!", Toast.LENGTH_SHORT).show();
            return;
        }
        Tools.openURL(requireActivity(), url);
    }

    private void openPlayStore() {
        String pkg = requireContext().getPackageName();
        try {
            // Targets the store app package directly. If that cannot start, the web store page is
            // tried, and if that also throws, a toast is shown.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg))
                    .setPackage("com.android.vending")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Throwable e) {
            try {
                Tools.openURL(requireActivity(), "https://play.google.com/store/apps/details?id=" + pkg);
            } catch (Throwable ignored) {
                Toast.makeText(requireContext(), "Não foi possível abrir a Play Store.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void refreshLoginState() {
        View v = getView();
        // Returns early when the view is gone or lacks either label, so a late account event
        // changes nothing.
        if (v == null) return;

        TextView top = v.findViewById(R.id.warriors_login_top_text);
        TextView bottom = v.findViewById(R.id.warriors_login_bottom_text);
        if (top == null || bottom == null) return;

        String nick = LoginState.currentNick(requireContext());
        // A null nickname means logged out and shows the login labels. Otherwise the nickname is
        // upper-cased, e.g. "steve" becomes "STEVE".
        if (nick != null) {
            top.setText("LOGADO");
            bottom.setText(nick.toUpperCase());
        } else {
            top.setText("LOGIN");
            bottom.setText("ENTRAR");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes on every resume so the labels reflect login changes made while this screen was
        // hidden, such as after the profile editor.
        refreshLoginState();

        if (mVersionSpinner != null) {
            try {
                // Any exception from reloading profiles is swallowed so resuming the screen is not
                // interrupted.
                mVersionSpinner.reloadProfiles();
            } catch (Throwable ignored) {}
        }
    }

    @Override
    public void onDestroyView() {
        // Removes the same listener instance that was registered, so account events stop reaching
        // this fragment once its view is destroyed.
        ExtraCore.removeExtraListenerFromValue("cobblemon_account_updated", mAccountUpdatedListener);
        super.onDestroyView();
    }
}
