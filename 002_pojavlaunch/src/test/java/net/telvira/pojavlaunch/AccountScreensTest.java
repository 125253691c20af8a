/*
 * Drives the launcher's account screens through the shared test base. It covers a signed-in state
 * with continue and logout, the show and hide toggles on every password field, and the form that
 * requests deletion of account data. Each test starts an activity, clicks views by id, and checks
 * the shown fragment, view visibility, texts and the stored account state.
 */
package net.telvira.pojavlaunch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import java.io.File;

import net.telvira.pojavlaunch.cobblemon.login.AuthStore;
import net.telvira.pojavlaunch.cobblemon.login.TokenFileUtils;
import net.telvira.pojavlaunch.fragments.CobblemonDeleteAccountFragment;
import net.telvira.pojavlaunch.fragments.LocalLoginFragment;
import net.telvira.pojavlaunch.fragments.LocalRegisterFragment;
import net.telvira.pojavlaunch.fragments.MainMenuFragment;

import org.junit.Test;

public class AccountScreensTest extends LauncherTestBase {
    /**
     * Seeds a signed-in state: four AuthStore entries plus a token file holding the same token, on
     * an activity already started past onboarding with that nick.
     */
    private LauncherActivity loggedInAsAsh() throws Exception {
        LauncherActivity activity = startOnboarded("Ash");
        AuthStore.set(activity, "name", "Ash");
        AuthStore.set(activity, "email", "ash@pallet.example");
        AuthStore.set(activity, "password", "pikachu");
        AuthStore.set(activity, "token", "t0k3n");
        TokenFileUtils.saveToken("t0k3n");
        return activity;
    }

    @Test
    public void loggedInViewContinuesAndLogsOut() throws Exception {
        LauncherActivity activity = loggedInAsAsh();
        // Opening the profile while signed in lands on the login fragment with its signed-in panel
        // showing instead of the form.
        click(activity, R.id.edit_profile_button);
        assertTrue(shown(activity) instanceof LocalLoginFragment);
        assertEquals(View.VISIBLE, view(activity, R.id.warriors_logged_view).getVisibility());
        assertEquals("Ash", text(activity, R.id.warriors_logged_name));
        assertEquals("VOCÊ ESTÁ CONECTADO", text(activity, R.id.warriors_logged_provider));
        // Continue leaves the account as it is and returns to the main menu.
        click(activity, R.id.warriors_logged_continue);
        assertTrue(shown(activity) instanceof MainMenuFragment);

        click(activity, R.id.edit_profile_button);
        // Logout must undo every part of the signed-in state: the stored name becomes empty, the
        // token file and the account's JSON file are gone, and no account is current, while the
        // form replaces the signed-in panel.
        click(activity, R.id.warriors_logged_logout);
        assertEquals(View.GONE, view(activity, R.id.warriors_logged_view).getVisibility());
        assertEquals(View.VISIBLE, view(activity, R.id.warriors_form_scroll).getVisibility());
        assertEquals("", AuthStore.get(activity, "name"));
        assertFalse(TokenFileUtils.tokenFile().exists());
        assertFalse(new File(Tools.DIR_ACCOUNT_NEW, "Ash.json").exists());
        assertNull(PojavProfile.getCurrentProfileName(activity));

        // Back from the login screen shows the main menu, whose login labels now carry the
        // signed-out texts.
        click(activity, R.id.warriors_back_button);
        assertTrue(shown(activity) instanceof MainMenuFragment);
        assertEquals("LOGIN", text(activity, R.id.warriors_login_top_text));
        assertEquals("ENTRAR", text(activity, R.id.warriors_login_bottom_text));
    }

    /**
     * Checks one field and its eye button over two clicks: masked at the start, plain text with
     * the closed-eye icon after one click, and masked again with the open-eye icon after the
     * second.
     */
    private static void assertToggles(LauncherActivity activity, int field, int toggle) {
        EditText password = (EditText) view(activity, field);
        ImageButton eye = (ImageButton) view(activity, toggle);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        click(activity, toggle);
        assertNull(password.getTransformationMethod());
        assertEquals(R.drawable.ic_eye_closed, shadowOf(eye.getDrawable()).getCreatedFromResId());
        click(activity, toggle);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals(R.drawable.ic_eye_open, shadowOf(eye.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void passwordsShowAndHideOnBothForms() throws Exception {
        LauncherActivity activity = loginScreen();
        assertToggles(activity, R.id.login_edit_password, R.id.login_password_toggle);
        // swapFragment only commits, and the transaction is applied later on the main thread, so
        // the register form's views are looked up only after idle().
        Tools.swapFragment(activity, LocalRegisterFragment.class, LocalRegisterFragment.TAG, null);
        idle();
        assertToggles(activity, R.id.register_edit_password, R.id.register_password_toggle);
        // The two register fields have separate toggles, and each is checked on its own.
        assertToggles(activity, R.id.register_edit_password_confirm, R.id.register_password_confirm_toggle);
    }

    @Test
    public void deleteRequestIsPrefilledCopiedAndMailed() throws Exception {
        LauncherActivity activity = loggedInAsAsh();
        click(activity, R.id.edit_profile_button);
        // The delete request opens from the signed-in panel, with the nick and the email taken
        // from the stored account.
        click(activity, R.id.login_logged_delete);
        assertTrue(shown(activity) instanceof CobblemonDeleteAccountFragment);
        assertEquals("Ash", text(activity, R.id.cobblemon_delete_nick));
        String partial = text(activity, R.id.cobblemon_delete_msg);
        assertTrue(partial.startsWith("Olá, gostaria de excluir os dados sensíveis"));
        assertTrue(partial.contains("Nick: Ash\nE-mail da conta: ash@pallet.example\n"));

        // Switching to full deletion and then clearing the nick rebuilds the message: it names the
        // full deletion and puts the placeholder where the nick was.
        click(activity, R.id.cobblemon_delete_full);
        type(activity, R.id.cobblemon_delete_nick, "");
        String full = text(activity, R.id.cobblemon_delete_msg);
        assertTrue(full.contains("EXCLUIR COMPLETAMENTE"));
        assertTrue(full.contains("Nick: [seu nick]"));

        // The clipboard must hold exactly the message shown.
        click(activity, R.id.cobblemon_delete_copy);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(full, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Send opens a chooser wrapping a SENDTO mail intent to the support address, with the same
        // message as its text.
        click(activity, R.id.cobblemon_delete_send);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:contato@suporte.example", mail.getDataString());
        assertEquals(full, mail.getStringExtra(Intent.EXTRA_TEXT));

        // Back returns to the login fragment that the request was opened from.
        click(activity, R.id.cobblemon_delete_back);
        assertTrue(shown(activity) instanceof LocalLoginFragment);
    }
}
