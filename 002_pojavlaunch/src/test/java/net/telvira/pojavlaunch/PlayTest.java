/*
 * Presses play on a logged-in launcher against the test server and follows everything that happens
 * before the game screen opens. That covers the modpack download, mod and config handling, base
 * game extraction, token storage, and the dialogs shown on failure. Each test empties CDN and
 * serves one mod jar and one config file, so results depend only on what the test adds. Success is
 * judged by the game activity's intent recorded on the launcher's shadow. The last test holds the
 * setup class's monitor to keep the play waiting while the activity is recreated, then checks that
 * the play thread threw nothing.
 */
package net.telvira.pojavlaunch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.file.Files;

import net.telvira.pojavlaunch.cobblemon.CobblemonSetup;
import net.telvira.pojavlaunch.cobblemon.login.AuthStore;
import net.telvira.pojavlaunch.cobblemon.login.TokenFileUtils;
import net.telvira.pojavlaunch.prefs.LauncherPreferences;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class PlayTest extends LauncherTestBase {
    /**
     * One-slot array so the waitFor lambda can keep the intent it finds.
     */
    private final Intent[] mStarted = new Intent[1];

    @Before
    public void cdnWithTheModpack() throws Exception {
        startServer();
        // Deletes files only and leaves folders, so each test starts with nothing served.
        for (File f : Files.walk(CDN.toPath()).map(java.nio.file.Path::toFile).toArray(File[]::new)) {
            if (f.isFile()) f.delete();
        }
        // Contents are zero bytes, since only sizes and paths are checked.
        cdnFile("cobblemon-fabric.jar", 20000);
        cdnFile("config/cobblemon/main.json", 10);
    }

    private static void cdnFile(String path, int size) throws Exception {
        File f = new File(CDN, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[size]);
    }

    private LauncherActivity loggedIn(String nick) throws Exception {
        // Registers on the server first, so the play's own login can succeed.
        registerAccount(nick, nick.toLowerCase() + "@pallet.example", "charmander");
        LauncherActivity activity = startOnboarded(nick);
        AuthStore.set(activity, "name", nick);
        AuthStore.set(activity, "password", "charmander");
        return activity;
    }

    private void waitForGameScreen(LauncherActivity activity) throws InterruptedException {
        // The assignment inside the condition keeps the intent once one is started; each poll
        // takes the next intent from the shadow.
        waitFor("the game screen", () -> (mStarted[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), mStarted[0].getComponent().getClassName());
    }

    @Test
    public void playDownloadsTheModpackLogsInAndOpensTheGame() throws Exception {
        LauncherActivity activity = loggedIn("Red");
        File game = new File(Tools.DIR_GAME_NEW);
        // A config the player changed, which must survive the download untouched.
        File playersConfig = new File(game, "config/extra-mod-stand-in.json");
        playersConfig.getParentFile().mkdirs();
        Files.write(playersConfig.toPath(), "mine".getBytes());
        // A mod missing from the served modpack, which the update must remove.
        File previousVersionsMod = new File(game, "mods/cobblemon-fabric-old.jar");
        previousVersionsMod.getParentFile().mkdirs();
        previousVersionsMod.createNewFile();
        // A stored modpack version that differs from the server's makes this an update.
        activity.getSharedPreferences("CobblemonPrefs", 0).edit().putString("cdn_modpack_version", "test-0").commit();
        click(activity, R.id.play_button);
        waitForGameScreen(activity);

        // The served jar arrives with its full 20000 bytes.
        assertEquals(20000, new File(game, "mods/cobblemon-fabric.jar").length());
        assertFalse(previousVersionsMod.exists());
        assertTrue(new File(game, "mods/extra-mod-stand-in.jar").isFile());
        assertEquals("mine", new String(Files.readAllBytes(playersConfig.toPath())));
        assertTrue(new String(Files.readAllBytes(new File(game, "config/cobblemon/main.json").toPath()))
                .contains("always replaces"));
        // The base game and a runtime are extracted as well.
        assertTrue(new File(game, "versions/1.21.1/1.21.1.jar").isFile());
        assertTrue(new File(Tools.DIR_GAME_HOME, "runtimes/Internal-21/release").isFile());
        String token = AuthStore.get(activity, "token");
        assertFalse(token.isEmpty());
        assertEquals(token, new String(Files.readAllBytes(TokenFileUtils.tokenFile().toPath())));

        // The progress dialog reaches 100 percent, shows the server's version in its status, and
        // is closed before the game opens.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals(100, ((ProgressBar) progress.findViewById(R.id.modpack_bar)).getProgress());
        assertEquals("Baixando o modpack (test-1)   100%",
                ((TextView) progress.findViewById(R.id.modpack_status)).getText().toString());
        assertFalse(progress.isShowing());
    }

    @Test
    public void sodiumModsAreDeletedBeforeTheGameWhenNotOverridden() throws Exception {
        cdnFile("sodium-fabric-0.6.jar", 100);
        LauncherActivity activity = loggedIn("Blue");
        // With the override off, such mods must go before the game starts.
        LauncherPreferences.DEFAULT_PREF.edit().putBoolean("sodium_override", false).commit();
        click(activity, R.id.play_button);

        waitFor("the sodium warning", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.sodium_warning_message),
                ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
        // The mod is still present while the warning shows; the capitalised query matches the
        // lower-case file name.
        assertTrue(Tools.hasMods("Sodium"));
        // The neutral button confirms, and only then are the mods deleted and the play continued.
        warning.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();

        assertFalse(Tools.hasMods("sodium"));
        assertTrue(new File(Tools.DIR_GAME_NEW, "mods/cobblemon-fabric.jar").isFile());
        waitForGameScreen(activity);
    }

    @Test
    public void failedDownloadOffersRetry() throws Exception {
        LauncherActivity activity = loggedIn("Green");
        // Plays with the server down; finally restarts it even if no dialog appears.
        stopServer();
        try {
            click(activity, R.id.play_button);
            waitFor("the retry dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        } finally {
            startServer();
        }
        AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Sem conexão pra baixar o modpack. Conecte à internet e tente de novo.",
                ((TextView) retry.findViewById(android.R.id.message)).getText().toString());
        // A failed download leaves no mods folder behind.
        assertFalse(new File(Tools.DIR_GAME_NEW, "mods").exists());

        // Retrying with the server back runs the whole download again and reaches the game.
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForGameScreen(activity);
        assertTrue(new File(Tools.DIR_GAME_NEW, "mods/cobblemon-fabric.jar").isFile());
    }

    @Test
    public void baseGameThatFailedPartwayIsReportedAndExtractedAgain() throws Exception {
        LauncherActivity activity = loggedIn("Silver");
        File libraries = new File(Tools.DIR_GAME_NEW, "libraries");
        libraries.getParentFile().mkdirs();
        libraries.createNewFile(); // the folder of the zip's second entry can't be made
        click(activity, R.id.play_button);
        waitFor("the retry dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // Extraction stopped partway, so later entries are absent and the retry dialog is shown.
        assertFalse(new File(Tools.DIR_GAME_NEW, "versions/1.21.1/1.21.1.jar").exists());

        // Removing the blocking file lets the retry extract every entry.
        libraries.delete();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForGameScreen(activity);
        assertTrue(new File(libraries, "net/fabricmc/fabric-loader/0.19.2/fabric-loader-0.19.2.jar").isFile());
    }

    /** Plays, and turns the screen while the play waits for the game files; what the play's thread threw. */
    private static Throwable playAcrossAScreenTurn(LauncherActivity activity) throws Exception {
        Throwable[] thrown = new Throwable[1];
        Thread play;
        // Holding the class monitor keeps the play thread waiting, so the recreate happens while
        // the play is unfinished.
        synchronized (CobblemonSetup.class) {
            click(activity, R.id.play_button);
            // The play thread is found by its name; get throws if no such thread was started.
            play = Thread.getAllStackTraces().keySet().stream()
                    .filter(t -> t.getName().equals("CobblemonModpackReady")).findFirst().get();
            // Records what the thread throws instead of letting it go unseen.
            play.setUncaughtExceptionHandler((t, e) -> thrown[0] = e);
            activity.recreate();
            idle();
        }
        // After the monitor is released, waits up to 20 seconds for the play to end, then runs
        // what it posted.
        play.join(20000);
        idle();
        return thrown[0];
    }

    @Test
    public void playEndingAfterTheScreenTurnedDoesNotCrash() throws Exception {
        LauncherActivity activity = loggedIn("Crystal");
        stopServer();
        try {
            // First run with the server down, so the play ends on its failure path.
            assertNull(playAcrossAScreenTurn(activity));
        } finally {
            startServer();
        }
        // Second run on a fresh launcher with the server up, so it ends on the success path;
        // neither run may log an error under CobblemonCDN.
        assertNull(playAcrossAScreenTurn(start(LauncherActivity.class)));
        assertTrue(ShadowLog.getLogsForTag("CobblemonCDN").stream().noneMatch(log -> log.type == Log.ERROR));
    }
}
