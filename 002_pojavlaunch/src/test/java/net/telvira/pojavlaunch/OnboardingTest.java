/*
 * Walks a first launch through the welcome and terms screens and checks where accepting leads: to
 * the login screen when no account is current, and to the main menu when one is.
 */
package net.telvira.pojavlaunch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import net.telvira.pojavlaunch.cobblemon.CobblemonOnboarding;
import net.telvira.pojavlaunch.fragments.CobblemonTermsFragment;
import net.telvira.pojavlaunch.fragments.LocalLoginFragment;
import net.telvira.pojavlaunch.fragments.MainMenuFragment;

import org.junit.Test;

public class OnboardingTest extends LauncherTestBase {
    /**
     * Advance stays disabled until the accept control is clicked, and advancing records the
     * acceptance.
     */
    private void acceptTerms(LauncherActivity activity) {
        click(activity, R.id.cobblemon_welcome_start);
        assertTrue(shown(activity) instanceof CobblemonTermsFragment);
        View advance = view(activity, R.id.cobblemon_terms_advance);
        assertFalse(advance.isEnabled());
        click(activity, R.id.cobblemon_terms_accept);
        assertTrue(advance.isEnabled());
        click(activity, R.id.cobblemon_terms_advance);
        assertTrue(CobblemonOnboarding.termsAccepted(activity));
    }

    @Test
    public void acceptedTermsLeadToTheLoginWithoutBack() {
        LauncherActivity activity = start(LauncherActivity.class);
        acceptTerms(activity);
        assertTrue(shown(activity) instanceof LocalLoginFragment);
        // The back button is hidden, so the user can't return to the terms.
        assertEquals(View.GONE, view(activity, R.id.warriors_back_button).getVisibility());
    }

    @Test
    public void acceptedTermsLeadToTheMainMenuWhenLoggedIn() throws Exception {
        // An account made current before the launcher starts means accepting goes past the login.
        logInLocally("Ash");
        LauncherActivity activity = start(LauncherActivity.class);
        acceptTerms(activity);
        assertTrue(shown(activity) instanceof MainMenuFragment);
        assertEquals("ASH", text(activity, R.id.warriors_login_bottom_text));
    }
}
