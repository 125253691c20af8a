/*
 * Drives the game screen under Robolectric and checks its loading overlay, its chat dialog and its
 * command dialog. Each test opens the launcher and then a fresh game activity. Time mostly moves
 * by idling the main looper, and real sleeps are used only where a background log watcher needs
 * wall-clock time. What the screen passes to the game is read back from the CallbackBridge log
 * tag, so each check compares one string of bracketed key codes and plain characters. Logs are
 * cleared after setup and after every read, so no earlier output leaks into a check.
 */
package net.telvira.pojavlaunch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class GameScreenTest extends LauncherTestBase {
    /**
     * Game activity under test; the overlay test replaces it with a second start.
     */
    private MainActivity mGame;

    @Before
    public void openGameScreen() throws InterruptedException {
        start(LauncherActivity.class);
        Thread.sleep(800); // the log watcher of an earlier test's game screen ends within 700 ms
        mGame = start(MainActivity.class);
        // Drops logs written during startup, so sentToGame sees only input the test caused.
        ShadowLog.clear();
    }

    private View overlay() {
        // Null once the view tagged cobblemon_loading has left the content frame, which the tests
        // take as loading having ended.
        return view(mGame, R.id.content_frame).findViewWithTag("cobblemon_loading");
    }

    private static void idleFor(long millis) {
        // Advances the looper's virtual clock and runs every task posted within that span, with no
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** What the game was sent through its input bridge: keys as <code>, characters as they are. */
    private static String sentToGame() {
        // One second of virtual time lets posted sends run before the logs are read.
        idleFor(1000);
        StringBuilder sb = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CallbackBridge")) {
            // A line starting with "key " adds its remainder in angle brackets, so "key 84"
            // becomes "<84>"; any other line adds itself minus its first five characters.
            sb.append(item.msg.startsWith("key ") ? "<" + item.msg.substring(4) + ">" : item.msg.substring(5));
        }
        // Clearing makes each call return only what was sent since the previous call.
        ShadowLog.clear();
        return sb.toString();
    }

    @Test
    public void loadingRotatesMessagesAndCancelClosesTheGame() {
        assertNotNull(overlay());
        assertEquals("Carregando…", text(mGame, R.id.cobblemon_loading_status));
        // Each four seconds of looper time moves the status to the next message, so the third
        // message shows after eight seconds.
        idleFor(4000);
        assertEquals("Carregando mods…", text(mGame, R.id.cobblemon_loading_status));
        idleFor(4000);
        assertEquals("Preparando o Cobblemon…", text(mGame, R.id.cobblemon_loading_status));
        // Cancel finishes the whole activity, not just the overlay.
        click(mGame, R.id.cobblemon_loading_cancel);
        assertTrue(mGame.isFinishing());
    }

    @Test
    public void loadingGoesWhenTheLogStopsGrowingOrAfterTheFallback() throws Exception {
        // A non-empty log file makes the overlay wait until the log stops growing.
        Files.write(new File(Tools.DIR_GAME_HOME, "latestlog.txt").toPath(), new byte[4000]);
        // Real sleep, because the log is watched on wall-clock time; after five seconds the
        // overlay must still be up.
        Thread.sleep(5000);
        idle();
        assertNotNull("still loading while the log may grow", overlay());
        waitFor("the overlay removed", () -> overlay() == null);

        // The second screen keeps its overlay at first; 360 seconds of looper time reach the
        // fallback that removes it.
        mGame = start(MainActivity.class);
        assertNotNull(overlay());
        idleFor(360_000);
        assertNull(overlay());
    }

    @Test
    public void chatSendsGlobalWithPrefixAndLocalAsTyped() {
        click(mGame, R.id.cobblemon_chat_button);
        Dialog chat = ShadowDialog.getLatestDialog();
        // The flag is true while the app's dialog is open, and the last check proves it is cleared
        // when the dialog closes.
        assertTrue(MainActivity.appDialogActive);
        ((TextView) chat.findViewById(R.id.chat_input)).setText("hi");
        chat.findViewById(R.id.chat_send).performClick();
        assertFalse(chat.isShowing());
        // Global is the default, so the text gains the /g prefix between the two keys sent around
        // it.
        assertEquals("<84>/g hi<257>", sentToGame());

        click(mGame, R.id.cobblemon_chat_button);
        chat = ShadowDialog.getLatestDialog();
        // Choosing local sends the text exactly as typed.
        chat.findViewById(R.id.chat_local).performClick();
        ((TextView) chat.findViewById(R.id.chat_input)).setText("hi");
        chat.findViewById(R.id.chat_send).performClick();
        assertEquals("<84>hi<257>", sentToGame());

        click(mGame, R.id.cobblemon_chat_button);
        chat = ShadowDialog.getLatestDialog();
        ((TextView) chat.findViewById(R.id.chat_input)).setText("   ");
        chat.findViewById(R.id.chat_send).performClick();
        assertFalse(chat.isShowing());
        assertEquals("", sentToGame());
        assertFalse(MainActivity.appDialogActive);
    }

    private Dialog commandDialog() {
        // Each click builds a new dialog, so the latest dialog is the one just opened.
        click(mGame, R.id.cobblemon_command_button);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Returns the row whose whole text matches, or null; every child is cast to TextView.
     */
    private static TextView suggestion(Dialog dialog, String text) {
        LinearLayout box = dialog.findViewById(R.id.cmd_suggestions);
        for (int i = 0; i < box.getChildCount(); i++) {
            TextView row = (TextView) box.getChildAt(i);
            if (row.getText().toString().equals(text)) return row;
        }
        return null;
    }

    @Test
    public void commandSuggestionsFilterFillAndRun() {
        Dialog dialog = commandDialog();
        TextView input = dialog.findViewById(R.id.cmd_input);
        LinearLayout box = dialog.findViewById(R.id.cmd_suggestions);
        assertEquals(7, box.getChildCount());
        // Filtering ignores case and the leading slash: "/PC" leaves two of the seven rows.
        input.setText("/PC");
        assertEquals(2, box.getChildCount());
        suggestion(dialog, "/pc <id>").performClick();
        // A suggestion with an argument fills the input with the command and a trailing space,
        // without the slash, and keeps the dialog open.
        assertEquals("pc ", input.getText().toString());
        assertTrue(dialog.isShowing());

        input.setText("heal");
        assertNotNull(suggestion(dialog, "/pokeheal"));
        // A suggestion with no argument runs at once and closes the dialog.
        suggestion(dialog, "/heal").performClick();
        assertFalse(dialog.isShowing());
        assertEquals("<84>/heal<257>", sentToGame());

        dialog = commandDialog();
        ((TextView) dialog.findViewById(R.id.cmd_input)).setText("//pc 2");
        dialog.findViewById(R.id.cmd_execute).performClick();
        assertEquals("<84>/pc 2<257>", sentToGame());
    }
}
