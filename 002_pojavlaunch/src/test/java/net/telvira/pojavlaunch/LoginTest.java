/*
 * Logs in through the launcher's login screen against the test server, then checks what the login
 * leaves behind. That covers the main menu's labels, the stored credentials and token, the account
 * file, and the current profile. Each test first registers its own account through the app's
 * client, then types a name and password and clicks login. The server starts once for the class.
 * The failure test stops the server and restarts it to produce a connection error.
 */
package net.telvira.pojavlaunch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import net.telvira.pojavlaunch.cobblemon.login.AuthStore;
import net.telvira.pojavlaunch.cobblemon.login.TokenFileUtils;
import net.telvira.pojavlaunch.fragments.LocalLoginFragment;
import net.telvira.pojavlaunch.fragments.MainMenuFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends LauncherTestBase {
    @BeforeClass
    public static void servers() throws Exception {
        startServer();
    }

    /**
     * Fills both fields and clicks; the answer arrives asynchronously, so callers wait on the
     * fragment or a toast.
     */
    private void login(LauncherActivity activity, String user, String password) {
        type(activity, R.id.login_edit_name, user);
        type(activity, R.id.login_edit_password, password);
        click(activity, R.id.login_button_login);
    }

    @Test
    public void loginByNickStoresTheAccountAndShowsItInTheMainMenu() throws Exception {
        registerAccount("Misty", "misty@cerulean.example", "staryu1");
        LauncherActivity activity = loginScreen();
        login(activity, "Misty", "staryu1");

        // The login finishes on another thread, so the test waits for the fragment swap.
        waitFor("the main menu", () -> shown(activity) instanceof MainMenuFragment);
        assertEquals("LOGADO", text(activity, R.id.warriors_login_top_text));
        assertEquals("MISTY", text(activity, R.id.warriors_login_bottom_text));
        assertEquals("staryu1", AuthStore.get(activity, "password"));
        String token = AuthStore.get(activity, "token");
        assertFalse(token.isEmpty());
        // The token is kept in the store and also written byte for byte to the token file.
        assertEquals(token, new String(Files.readAllBytes(TokenFileUtils.tokenFile().toPath())));
        assertTrue(new File(Tools.DIR_ACCOUNT_NEW, "Misty.json").isFile());
        assertEquals("Misty", PojavProfile.getCurrentProfileName(activity));
    }

    @Test
    public void loginByEmailKeepsTheServersName() throws Exception {
        registerAccount("Brock", "brock@pewter.example", "onix123");
        LauncherActivity activity = loginScreen();
        // An email typed in mixed case still matches the registered account.
        login(activity, "Brock@Pewter.example", "onix123");

        waitFor("the main menu", () -> shown(activity) instanceof MainMenuFragment);
        assertEquals("BROCK", text(activity, R.id.warriors_login_bottom_text));
        // The email is stored as typed, while the name is the one the account was registered with.
        assertEquals("Brock@Pewter.example", AuthStore.get(activity, "email"));
        assertEquals("Brock", AuthStore.get(activity, "name"));
    }

    @Test
    public void failedLoginsSayWhy() throws Exception {
        registerAccount("Gary", "gary@pallet.example", "eevee12");
        LauncherActivity activity = loginScreen();

        // An empty password is rejected at once with a toast.
        login(activity, "Gary", "");
        assertEquals("Preencha nick/email e senha.", ShadowToast.getTextOfLatestToast());

        login(activity, "Gary", "wrong12");
        waitFor("the server's answer", () -> "Falha: Senha incorreta.".equals(ShadowToast.getTextOfLatestToast()));

        // With the server down the request cannot connect; finally restarts the server even if the
        // wait times out.
        stopServer();
        try {
            login(activity, "Gary", "eevee12");
            waitFor("no connection", () -> "Erro de conexão. Tente de novo.".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            startServer();
        }
        // After all three failures the login screen stays up and no name is stored.
        assertTrue(shown(activity) instanceof LocalLoginFragment);
        assertEquals("", AuthStore.get(activity, "name"));
    }
}
