/*
 * UI tests of the registration screen, reached from the login screen through its register button.
 * Each test fills the four fields and presses the register button. Each test then reads the latest
 * toast, either at once for local checks or through waitFor for the server's answer. @BeforeClass
 * calls startServer once for the whole class, so every test shares what it sets up; the tests
 * therefore use distinct nicks and e-mails.
 */
package net.telvira.pojavlaunch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import net.telvira.pojavlaunch.cobblemon.login.AuthStore;
import net.telvira.pojavlaunch.cobblemon.login.TokenFileUtils;
import net.telvira.pojavlaunch.fragments.LocalRegisterFragment;
import net.telvira.pojavlaunch.fragments.MainMenuFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class RegisterTest extends LauncherTestBase {
    @BeforeClass
    public static void servers() throws Exception {
        startServer();
    }

    private LauncherActivity registerScreen() throws Exception {
        LauncherActivity activity = loginScreen();
        click(activity, R.id.login_button_register);
        assertTrue(shown(activity) instanceof LocalRegisterFragment);
        return activity;
    }

    /**
     * Returns the latest toast right after the click. That toast is only the right one for checks
     * made before any request, which is why the server-answer tests poll with waitFor instead.
     */
    private String register(LauncherActivity activity, String name, String email, String password, String confirm) {
        type(activity, R.id.register_edit_name, name);
        type(activity, R.id.register_edit_email, email);
        type(activity, R.id.register_edit_password, password);
        type(activity, R.id.register_edit_password_confirm, confirm);
        click(activity, R.id.register_button_register);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void newAccountIsCreatedStoredAndLoggedIn() throws Exception {
        LauncherActivity activity = registerScreen();
        register(activity, "Serena", "serena@kalos.example", "fennekin", "fennekin");

        // Registration answers asynchronously, so the switch to the main menu is polled.
        waitFor("the main menu", () -> shown(activity) instanceof MainMenuFragment);
        assertEquals("Conta criada! Você já está logado.", ShadowToast.getTextOfLatestToast());
        // The nick is shown in upper case on the main menu, but the stored profile name at the end
        // keeps the case as typed.
        assertEquals("SERENA", text(activity, R.id.warriors_login_bottom_text));
        assertEquals("serena@kalos.example", AuthStore.get(activity, "email"));
        // The token in AuthStore must match, byte for byte, the contents of the token file.
        assertEquals(AuthStore.get(activity, "token"), new String(Files.readAllBytes(TokenFileUtils.tokenFile().toPath())));
        assertEquals("Serena", PojavProfile.getCurrentProfileName(activity));
    }

    @Test
    public void eachInvalidFieldGetsItsMessage() throws Exception {
        LauncherActivity activity = registerScreen();
        // Each case breaks exactly one rule while the other fields stay valid. "Al" has 2
        // characters (fewer than 3), "Al-1" contains a hyphen, "alain@x" has no dot after the @,
        // 12345/12346 differ, "1234" has 4 characters (fewer than 5), and "12 345" contains a
        // space.
        assertEquals("Nick deve ter entre 3 e 16 caracteres", register(activity, "Al", "al@x.example", "12345", "12345"));
        assertEquals("Nick inválido: use só letras, números e _", register(activity, "Al-1", "al@x.example", "12345", "12345"));
        assertEquals("Email em formato inválido", register(activity, "Alain", "alain@x", "12345", "12345"));
        assertEquals("As senhas não batem.", register(activity, "Alain", "alain@x.example", "12345", "12346"));
        assertEquals("Senha deve ter entre 5 e 30 caracteres", register(activity, "Alain", "alain@x.example", "1234", "1234"));
        assertEquals("Senha tem caracteres inválidos", register(activity, "Alain", "alain@x.example", "12 345", "12 345"));
    }

    @Test
    public void takenNickIsRefusedByTheServer() throws Exception {
        // The account is created outside the UI with a capitalised nick. The UI then tries
        // "clemont", so the refusal shows that nick clashes ignore case.
        registerAccount("Clemont", "clemont@kalos.example", "bunnelby");
        LauncherActivity activity = registerScreen();
        register(activity, "clemont", "other@kalos.example", "bunnelby", "bunnelby");
        // The server's message reaches the toast behind the "Falha: " prefix, and the screen stays
        // on registration.
        waitFor("the server's answer", () -> "Falha: Esse nick já está em uso.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown(activity) instanceof LocalRegisterFragment);
    }
}
