/*
 * Runs the whole launcher as an interactive session inside a JUnit test. The test body starts
 * StubServer, builds the launcher activity, then reads commands from standard input until end of
 * input or quit. After each command, settle advances the main looper along with real time. It then
 * prints any started activity, a new toast, new CallbackBridge log lines, the shown fragment and
 * the visible view tree of the activity and of a showing dialog. Across commands it keeps the
 * current activity (switching to MainActivity once that is started), the last toast seen and how
 * many bridge lines were printed.
 */
package net.telvira.pojavlaunch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Duration;

import net.telvira.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start under Robolectric, its host here: the launcher activity is created and resumed,
 * and its screen printed. Then each line read is done and the screen printed again:
 * {@code click <id>}, {@code type <id> <text>}, {@code back}, {@code wait <seconds>}, {@code quit}.
 * Where no view has that id, the view is the one whose shown text it is. A click acts as a tap, and
 * back goes to a showing dialog first.
 * The stand-in servers of stubs/server run in this process.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * The activity that commands and printing act on; replaced by MainActivity when the launcher
     * starts it.
     */
    private Activity mActivity;
    /**
     * Last toast text printed; the same text twice in a row is printed only once.
     */
    private String mLastToast;
    /**
     * How many CallbackBridge log entries were already printed, so that each one appears once.
     */
    private int mBridgeLines;

    public static void main(String[] args) {
        // Runs the test through JUnitCore so the class can start as a plain program; the exit
        // status is 0 only when the test passed.
        System.exit(new JUnitCore().run(AppStart.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        try {
            StubServer.start(443, new File("target/stub-tls.p12"), new File("../stubs/server/cdn"), "1");
        } catch (IOException taken) {
            System.out.println("(port 443 is taken: using the stand-in servers already running there)");
        }
        // setup() takes the activity through create, start and resume, then settle(1) prints the
        // first screen.
        mActivity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        settle(1);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            // The limit of 3 keeps typed text whole: "type login_edit_password two words" gives
            // the id and then "two words". rest is everything after the command, so click can take
            // a shown text that contains spaces.
            String[] words = line.trim().split(" ", 3);
            String rest = line.trim().substring(words[0].length()).trim();
            System.out.println("> " + line.trim());
            try {
                switch (words[0]) {
                    case "click": tap(find(rest), rest); break;
                    // With no text the field is emptied; with no id words[1] throws, and a view
                    // that is not a TextView throws ClassCastException, both caught below.
                    case "type": ((TextView) find(words[1])).setText(words.length > 2 ? words[2] : ""); break;
                    case "back": if (dialog() != null) dialog().onBackPressed(); else mActivity.onBackPressed(); break;
                    // continue skips the settle(1) below, because this settle has already printed
                    // the screen.
                    case "wait": settle(Integer.parseInt(words[1])); continue;
                    default: System.out.println("commands: click <id>, type <id> <text>, back, wait <seconds>, quit");
                }
            } catch (RuntimeException e) {
                System.out.println("! " + e);
            }
            settle(1);
        }
    }

    private Dialog dialog() {
        // Only the latest dialog is considered, and only while it is showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The view with that id, else the shown view with that text (or hint), the dialog's first. */
    private View find(String name) {
        // getIdentifier gives 0 for a name that is not an id resource of the app.
        int id = mActivity.getResources().getIdentifier(name, "id", mActivity.getPackageName());
        Dialog dialog = dialog();
        // The dialog is searched first, since it is drawn over the activity.
        View view = dialog != null ? dialog.findViewById(id) : null;
        if (view == null) view = mActivity.findViewById(id);
        // id 0 is tested as well as a null view, so a name that is not an id always falls back to
        // the text search, whatever the id lookups returned.
        if (id == 0 || view == null) view = dialog != null ? withText(dialog.getWindow().getDecorView(), name) : null;
        if (view == null) view = withText(mActivity.getWindow().getDecorView(), name);
        if (view == null) throw new IllegalArgumentException("no view " + name + " on screen");
        return view;
    }

    private static View withText(View view, String text) {
        // A hidden view and all its children are skipped, so only what can be seen on screen
        // matches.
        if (!view.isShown()) return null;
        if (view instanceof TextView) {
            TextView shown = (TextView) view;
            // The match is exact on the whole text or on the hint, so an empty field is found by
            // its hint; the first match in tree order wins.
            if (text.equals(shown.getText().toString())
                    || shown.getHint() != null && text.equals(shown.getHint().toString())) return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** As a tap: a view that is not shown or not enabled takes no click. */
    private static void tap(View view, String name) {
        // performClick would fire whatever the view's state, so visibility and the enabled state
        // are checked here, and a refused tap is printed rather than thrown.
        if (!view.isShown()) System.out.println("! " + name + " is not shown: not clicked");
        else if (!view.isEnabled()) System.out.println("! " + name + " is disabled: not clicked");
        else view.performClick();
    }

    /** Lets the app work for that many seconds, then prints what it shows. */
    private void settle(int seconds) throws InterruptedException {
        // Each step advances the looper 20 ms and sleeps 20 ms of real time, keeping the app's
        // clock in step with its background threads; e.g. wait 3 runs at most 150 steps, so the
        // looper moves at most 3 seconds.
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // the app's clock keeps up
            Thread.sleep(20);
        }
        // Taking the intent removes it from the started list, so each start is reported once.
        Intent started = shadowOf(mActivity).getNextStartedActivity();
        if (started != null) {
            System.out.println("started: " + started);
            if (started.getComponent() != null && started.getComponent().getClassName().equals(MainActivity.class.getName())) {
                // Built from the started intent so that its extras reach it; from here on the
                // launcher activity is no longer printed.
                mActivity = Robolectric.buildActivity(MainActivity.class, started).setup().get();
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(mLastToast)) System.out.println("toast: " + toast);
        mLastToast = toast;
        java.util.List<ShadowLog.LogItem> bridge = ShadowLog.getLogsForTag("CallbackBridge");
        for (; mBridgeLines < bridge.size(); mBridgeLines++) System.out.println("to the game: " + bridge.get(mBridgeLines).msg);

        // Only the launcher has the fragment container, so MainActivity prints without a fragment
        // name.
        Object fragment = mActivity instanceof LauncherActivity
                ? ((LauncherActivity) mActivity).getSupportFragmentManager().findFragmentById(R.id.container_fragment) : null;
        System.out.println("== " + mActivity.getClass().getSimpleName()
                + (fragment != null ? " / " + fragment.getClass().getSimpleName() : ""));
        print(mActivity.getWindow().getDecorView());
        if (dialog() != null) {
            System.out.println("== dialog");
            print(dialog().getWindow().getDecorView());
        }
    }

    private void print(View view) {
        if (!view.isShown()) return;
        // Only ids in the app's own resource package (top byte 0x7f) get a name; framework ids and
        // unset ids print none.
        String id = view.getId() > 0 && view.getId() >>> 24 == 0x7f ? view.getResources().getResourceEntryName(view.getId()) : "";
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().toString();
            // EditText text is quoted so an empty field still shows, with the hint added when the
            // field is empty.
            if (view instanceof EditText) shown = "\"" + shown + "\"" + (shown.isEmpty() && text.getHint() != null ? " (" + text.getHint() + ")" : "");
            // CompoundButton extends TextView, so switches and checkboxes come through this branch
            // and get a check mark.
            if (view instanceof CompoundButton) shown = (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + shown;
            if (!view.isEnabled()) shown += " (disabled)";
            // A TextView with no text and no app id is left out.
            if (!shown.isEmpty() || !id.isEmpty()) System.out.println("  " + (id.isEmpty() ? "" : id + ": ") + shown);
        } else if (view instanceof Spinner) {
            // A Spinner prints its selected item and its children are not walked; it is tested
            // before ViewGroup, which it also is.
            System.out.println("  " + id + ": " + ((Spinner) view).getSelectedItem());
        } else if (view instanceof ViewGroup) {
            // Other groups are walked; views that are not text, spinner or group print nothing.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
