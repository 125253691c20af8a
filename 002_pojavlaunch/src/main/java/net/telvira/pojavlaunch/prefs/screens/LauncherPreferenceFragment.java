/*
 * Shows the settings layout and ties each switch to a boolean in the default preferences: the
 * switch starts from the stored value, false when absent, and every change is saved at once.
 */
package net.telvira.pojavlaunch.prefs.screens;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;

import net.telvira.pojavlaunch.R;
import net.telvira.pojavlaunch.prefs.LauncherPreferences;

/** The settings screen: a switch for each preference that the launcher keeps. */
public class LauncherPreferenceFragment extends Fragment {
    public LauncherPreferenceFragment() {
        super(R.layout.fragment_launcher_preference);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        bind(view.findViewById(R.id.pref_sodium_override), "sodium_override");
        bind(view.findViewById(R.id.pref_big_core_affinity), "bigCoreAffinity");
    }

    private static void bind(CompoundButton toggle, String key) {
        // Set before the listener is attached, so loading the stored state does not write it back.
        toggle.setChecked(LauncherPreferences.DEFAULT_PREF.getBoolean(key, false));
        toggle.setOnCheckedChangeListener((button, checked) ->
                LauncherPreferences.DEFAULT_PREF.edit().putBoolean(key, checked).apply());
    }
}
