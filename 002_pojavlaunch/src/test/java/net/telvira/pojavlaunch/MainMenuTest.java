/*
 * Checks the main menu of an onboarded, logged-in launcher. That covers the version label, the
 * selected profile, the play button's background, where each bottom button leads, the preferences
 * screen, and the profile button. Buttons that leave the app are judged by the next intent
 * recorded on the activity's shadow, so nothing is actually opened. A second test lays the menu
 * out on a narrow portrait screen and checks that every bottom button stays inside its row.
 */
package net.telvira.pojavlaunch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Spinner;

import net.telvira.pojavlaunch.cobblemon.SkewBackground;
import net.telvira.pojavlaunch.fragments.LocalLoginFragment;
import net.telvira.pojavlaunch.prefs.LauncherPreferences;
import net.telvira.pojavlaunch.prefs.screens.LauncherPreferenceFragment;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class MainMenuTest extends LauncherTestBase {
    /**
     * Robolectric records started activities instead of launching them; this returns the next one,
     * or null if the click started none.
     */
    private static Intent clickForIntent(LauncherActivity activity, int id) {
        click(activity, id);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void menuShowsStateAndOpensEachPlace() throws Exception {
        LauncherActivity activity = startOnboarded("Ash");
        assertEquals("1.3.8", text(activity, R.id.warriors_version_text));
        Spinner profiles = (Spinner) view(activity, R.id.mc_version_spinner);
        assertEquals("Rede Cobblemon", profiles.getSelectedItem());

        assertTrue(view(activity, R.id.play_button).getBackground() instanceof SkewBackground);

        assertEquals("https://community.example/channel-1", clickForIntent(activity, R.id.home_button).getDataString());
        assertEquals("https://community.example/channel-1", clickForIntent(activity, R.id.warn_2_button).getDataString());
        assertEquals("https://community.example/channel-2", clickForIntent(activity, R.id.warn_3_button).getDataString());
        // The store button opens a market link and fixes which package must handle it.
        Intent store = clickForIntent(activity, R.id.warn_1_button);
        assertEquals("market://details?id=net.telvira.pojavlaunch", store.getDataString());
        assertEquals("com.android.vending", store.getPackage());
        assertEquals(CustomControlsActivity.class.getName(),
                clickForIntent(activity, R.id.joystick_button).getComponent().getClassName());

        click(activity, R.id.warriors_menu_button);
        assertTrue(shown(activity) instanceof LauncherPreferenceFragment);
        CompoundButton sodium = (CompoundButton) view(activity, R.id.pref_sodium_override);
        // The override starts on, and one click turns it off; the read defaults to true, so false
        // proves the click stored the change.
        assertTrue(sodium.isChecked());
        sodium.performClick();
        assertFalse(LauncherPreferences.DEFAULT_PREF.getBoolean("sodium_override", true));
        // Back returns from the preferences to the menu before the next button is clicked.
        activity.onBackPressed();
        idle();

        click(activity, R.id.edit_profile_button);
        assertTrue(shown(activity) instanceof LocalLoginFragment);
    }

    /**
     * Runs with a portrait configuration 360 dp wide and 780 dp tall.
     */
    @Test
    @Config(qualifiers = "w360dp-h780dp-port")
    public void bottomRowFitsAPortraitScreen() throws Exception {
        LauncherActivity activity = startOnboarded("Ash");
        View row = view(activity, R.id.warriors_bottom);
        for (int id : new int[]{R.id.home_button, R.id.warn_1_button, R.id.warn_2_button, R.id.warn_3_button, R.id.joystick_button}) {
            View button = view(activity, id);
            // A zero width would mean the button was squeezed out; its right edge must not pass
            // the row's width.
            assertTrue("button " + id + " off the row", button.getWidth() > 0 && button.getRight() <= row.getWidth());
        }
    }
}
