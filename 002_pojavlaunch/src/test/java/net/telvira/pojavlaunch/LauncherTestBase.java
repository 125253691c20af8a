/*
 * Gives every launcher test a Robolectric environment, one shared HTTPS server, and helpers that
 * start activities, wait, and act on views as a user would. Activities started through start are
 * remembered and torn down after each test. The server lives across tests until stopServer is
 * called. Most helpers idle the main looper after acting, so posted work has run before the test
 * asserts. The account helpers call the app's own client and block on a latch until its callback
 * answers.
 */
package net.telvira.pojavlaunch;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.telvira.pojavlaunch.cobblemon.CobblemonOnboarding;
import net.telvira.pojavlaunch.cobblemon.login.AuthApiClient;
import net.telvira.stubserver.StubServer;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the launcher as its user does, with the stand-in servers of stubs/server on port 443. */
@RunWith(RobolectricTestRunner.class)
public abstract class LauncherTestBase {
    /**
     * Folder the server serves downloads from; tests fill it with the files the app fetches.
     */
    static final File CDN = new File("target/test-cdn");
    /**
     * One instance per JVM; the synchronized start and stop keep it that way.
     */
    private static com.sun.net.httpserver.HttpsServer sServer;
    private final List<ActivityController<?>> mControllers = new ArrayList<>();

    static synchronized void startServer() throws Exception {
        // A second call while the server runs does nothing, so every test class can call this in
        // its setup.
        if (sServer != null) return;
        CDN.mkdirs();
        // Binds port 443 with the key store under target and serves CDN; the last argument is
        // passed to the server as given.
        sServer = StubServer.start(443, new File("target/stub-tls.p12"), CDN, "test-1");
    }

    static synchronized void stopServer() {
        // stop(0) closes without waiting for open exchanges; resetting the field lets the next
        // startServer bind again.
        if (sServer != null) sServer.stop(0);
        sServer = null;
    }

    Context context() {
        return RuntimeEnvironment.getApplication();
    }

    <T extends android.app.Activity> T start(Class<T> activityClass) {
        // setup runs create, start and resume; the controller is then kept for teardown.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass).setup();
        mControllers.add(controller);
        // Idling lets work posted during startup run before the test looks at views.
        idle();
        return controller.get();
    }

    /** The launcher on a device that finished the onboarding, logged in as {@code nick} if not null. */
    LauncherActivity startOnboarded(String nick) throws Exception {
        // Records the terms as accepted, so the launcher skips the welcome screens.
        CobblemonOnboarding.acceptTerms(context(), 1L);
        if (nick != null) logInLocally(nick);
        return start(LauncherActivity.class);
    }

    /** The login screen of a launcher that finished the onboarding, no one logged in. */
    LauncherActivity loginScreen() throws Exception {
        LauncherActivity activity = startOnboarded(null);
        // Swaps in the login fragment directly rather than navigating to it.
        Tools.swapFragment(activity, net.telvira.pojavlaunch.fragments.LocalLoginFragment.class,
                net.telvira.pojavlaunch.fragments.LocalLoginFragment.TAG, null);
        idle();
        return activity;
    }

    /** A current local game account, as a login leaves it. */
    void logInLocally(String nick) throws Exception {
        new File(context().getFilesDir(), "accounts").mkdirs();
        // Writes a JSON file named after the nick that holds only its username.
        java.nio.file.Files.write(new File(context().getFilesDir(), "accounts/" + nick + ".json").toPath(),
                ("{\"username\":\"" + nick + "\"}").getBytes());
        // Makes this account the current profile.
        PojavProfile.setCurrentProfile(context(), nick);
    }

    @After
    public void closeActivities() {
        // Drives each started activity through pause, stop and destroy, in start order.
        for (ActivityController<?> c : mControllers) c.pause().stop().destroy();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for up to 20 seconds. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Uses wall-clock time, not looper time, so background threads get real time to finish.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return;
            // A short real sleep between checks lets other threads progress.
            Thread.sleep(20);
        }
        // One last check after the deadline, so the failure message names what was awaited.
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    static Fragment shown(LauncherActivity activity) {
        // The fragment in the main container, or null if there is none.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container_fragment);
    }

    static View view(android.app.Activity activity, int id) {
        View v = activity.findViewById(id);
        // Fails here with the id instead of with a NullPointerException later.
        assertTrue("no view " + id, v != null);
        return v;
    }

    static void click(android.app.Activity activity, int id) {
        view(activity, id).performClick();
        // Idles so the click's posted effects are applied before returning.
        idle();
    }

    static void type(android.app.Activity activity, int id, String text) {
        ((TextView) view(activity, id)).setText(text);
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) view(activity, id)).getText().toString();
    }

    /** The answer to one call of the app's accounts client, on success or error. */
    static AuthApiClient.ApiResult<JsonObject> call(
            java.util.function.Consumer<AuthApiClient.ApiCallback<JsonObject>> request) throws InterruptedException {
        // The latch and the list carry the single answer from the callback's thread to the test
        // thread.
        CountDownLatch done = new CountDownLatch(1);
        List<AuthApiClient.ApiResult<JsonObject>> answer = new ArrayList<>();
        request.accept(new AuthApiClient.ApiCallback<JsonObject>() {
            @Override
            public void onSuccess(AuthApiClient.ApiResult<JsonObject> result) {
                answer.add(result);
                done.countDown();
            }

            @Override
            public void onError(Exception e, AuthApiClient.ApiResult<JsonObject> result) {
                // Errors store their result as well, which may be null.
                answer.add(result);
                done.countDown();
            }
        });
        // Fails after 20 seconds without an answer; otherwise returns the stored result.
        assertTrue("no answer", done.await(20, TimeUnit.SECONDS));
        return answer.get(0);
    }

    /** Makes an account on the stand-in accounts API through the app's own client. */
    static void registerAccount(String name, String email, String password) throws InterruptedException {
        AuthApiClient.ApiResult<JsonObject> result = call(cb ->
                new AuthApiClient("https://api.example/").registerAsync(name, email, password, password, cb));
        // A null result or an unsuccessful one fails the test with the account's name.
        assertTrue("account " + name + " not registered", result != null && result.success);
    }
}
