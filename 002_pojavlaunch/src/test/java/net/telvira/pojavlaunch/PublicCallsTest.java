/*
 * Robolectric tests that call the launcher's public entry points directly rather than through its
 * screens. They cover the forced modpack redeploy, password recovery and login through
 * AuthApiClient, two static helpers of AuthApiClient, the reports for a missing runtime and a
 * failed download, and the pixels drawn by SkewBackground and CloudScrollView. The account and
 * download tests call startServer() before they make any request. Each test builds its own files
 * and preferences through the LauncherTestBase helpers it uses.
 */
package net.telvira.pojavlaunch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.telvira.pojavlaunch.cobblemon.CloudScrollView;
import net.telvira.pojavlaunch.cobblemon.CobblemonSetup;
import net.telvira.pojavlaunch.cobblemon.SkewBackground;
import net.telvira.pojavlaunch.cobblemon.login.AuthApiClient;
import net.telvira.pojavlaunch.multirt.MultiRTUtils;
import net.telvira.pojavlaunch.utils.DownloadUtils;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

public class PublicCallsTest extends LauncherTestBase {
    @Test
    public void forceRedeployDeploysAgainFromTheAssets() throws Exception {
        LauncherActivity activity = start(LauncherActivity.class);
        // The marker already holds "embedded" before the call, so the test shows that
        // forceRedeploy works even when the prefs say the pack is deployed. commit() rather than
        // apply() writes it synchronously, so the value is stored before forceRedeploy reads it.
        SharedPreferences prefs = activity.getSharedPreferences("CobblemonPrefs", Context.MODE_PRIVATE);
        prefs.edit().putString("modpack_deployed_version", "embedded").commit();
        // This jar is not part of the pack. Its removal is what proves the mods folder was really
        // redone.
        File stale = new File(Tools.DIR_GAME_NEW, "mods/stale.jar");
        stale.getParentFile().mkdirs();
        stale.createNewFile();

        CobblemonSetup.forceRedeploy(activity);

        // Both conditions are polled through waitFor rather than asserted at once, so the test
        // still holds if the redeploy finishes on another thread.
        waitFor("the redeploy", () -> !stale.exists() && "embedded".equals(prefs.getString("modpack_deployed_version", "")));
        assertTrue(new File(Tools.DIR_GAME_NEW, "versions/1.21.1/1.21.1.jar").isFile());
    }

    @Test
    public void recoveryCodeSetsANewPassword() throws Exception {
        startServer();
        registerAccount("Dawn", "dawn@sinnoh.example", "piplup1");
        AuthApiClient api = new AuthApiClient("https://api.example/");

        assertEquals("E-mail não cadastrado.", call(cb -> api.recoverRequestAsync("nobody@sinnoh.example", cb)).message);
        AuthApiClient.ApiResult<JsonObject> request = call(cb -> api.recoverRequestAsync("Dawn@Sinnoh.example", cb));
        assertTrue(request.success);
        String code = request.body.get("code").getAsString();
        // The wrong code only has to differ from the real one. If the server happened to issue
        // "000000", "000001" is used instead.
        String wrong = code.equals("000000") ? "000001" : "000000";
        assertEquals("Código inválido.", call(cb -> api.recoverConfirmAsync("dawn@sinnoh.example", wrong, "newpass1", cb)).message);
        // A blank code must get its own message, not the wrong-code one, so the two failures can
        // be told apart.
        assertEquals("Código obrigatório", call(cb -> api.recoverConfirmAsync("dawn@sinnoh.example", " ", "newpass1", cb)).message);
        assertTrue(call(cb -> api.recoverConfirmAsync("dawn@sinnoh.example", code, "newpass1", cb)).success);

        // The login uses the nick with a null e-mail. The new password must work and the old one
        // must now get HTTP 401.
        assertTrue(call(cb -> api.loginAsync("Dawn", null, "newpass1", cb)).success);
        assertEquals(401, call(cb -> api.loginAsync("Dawn", null, "piplup1", cb)).httpCode);
    }

    @Test
    public void offlineUuidIsTheNameBasedOne() {
        // The expected value is Java's name-based (MD5, version 3) UUID of the UTF-8 bytes of
        // "OfflinePlayer:" followed by the name. For "Notch" those are the bytes of
        // "OfflinePlayer:Notch".
        assertEquals(UUID.nameUUIDFromBytes("OfflinePlayer:Notch".getBytes(StandardCharsets.UTF_8)).toString(),
                AuthApiClient.nameToOfflineUUID("Notch"));
        assertNull(AuthApiClient.nameToOfflineUUID(null));
    }

    @Test
    public void serverMessagesAreCleanedOnlyWhenGarbled() {
        // Readable text passes through unchanged. Only text containing U+FFFD, the Unicode
        // replacement character, is swapped for a fixed message, and each case pins which garbled
        // form maps to which. A lone replacement character or null gives the generic error.
        assertEquals("Senha incorreta.", AuthApiClient.cleanServerMessage("Senha incorreta."));
        assertEquals("Senha inválida.", AuthApiClient.cleanServerMessage("Nick ou senha inv\uFFFDlidos"));
        assertEquals("Nick inválido.", AuthApiClient.cleanServerMessage("Usu\uFFFDrio j\uFFFD existe"));
        assertEquals("Email inválido.", AuthApiClient.cleanServerMessage("E-mail inv\uFFFDlido"));
        assertEquals("Muitas tentativas. Aguarde alguns minutos.", AuthApiClient.cleanServerMessage("Limite \uFFFD"));
        assertEquals("Erro desconhecido.", AuthApiClient.cleanServerMessage("\uFFFD"));
        assertEquals("Erro desconhecido.", AuthApiClient.cleanServerMessage(null));
    }

    @Test
    public void missingRuntimeAndFailedDownloadAreReported() throws Exception {
        start(LauncherActivity.class);
        // Without a version-17 runtime the call returns false instead of throwing.
        assertFalse(NewJREUtil.ensureInternalRuntime(context(), 17));
        try {
            // Removing a runtime that is not installed must throw IOException. fail() is reached
            // only if it returns normally.
            MultiRTUtils.removeRuntimeNamed("Internal-17");
            fail("removed a runtime that is not there");
        } catch (IOException expected) {
        }
        startServer();
        File target = new File(Tools.DIR_GAME_HOME, "missing.jar");
        try {
            // The file is absent on the server, so the call must throw IOException. The 64-byte
            // array is the buffer handed to the download, and the progress callback ignores its
            // arguments.
            DownloadUtils.downloadFileMonitored("https://cdn.launcher.example/files/missing.jar", target,
                    new byte[64], (done, total) -> {});
            fail("downloaded a file that is not there");
        } catch (IOException expected) {
        }
        // Even after the failure, no empty or partial file may be left at the target path.
        assertFalse(target.exists());
    }

    /**
     * The view must already be laid out, since a zero width or height makes Bitmap.createBitmap
     * throw IllegalArgumentException.
     */
    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void skewBackgroundDrawsAParallelogramOverItsShadow() {
        SkewBackground solid = SkewBackground.solid(1f);
        solid.setBounds(0, 0, 100, 40);
        Bitmap bitmap = Bitmap.createBitmap(100, 40, Bitmap.Config.ARGB_8888);
        solid.draw(new Canvas(bitmap));
        // The centre pixel lies inside the fill. (1,1) lies outside the slanted shape and stays
        // transparent. (88,38), near the bottom right, shows only the shadow.
        assertEquals(0xFFF06D00, bitmap.getPixel(50, 17));
        assertEquals(0, bitmap.getPixel(1, 1));
        assertEquals(0x8C000000, bitmap.getPixel(88, 38));

        assertTrue(solid.isStateful());
        // setState returns true only when the state change alters the drawing, so the same pressed
        // state a second time returns false.
        assertTrue(solid.setState(new int[]{android.R.attr.state_pressed}));
        assertFalse(solid.setState(new int[]{android.R.attr.state_pressed}));
        // The bitmap is cleared so the second draw is not blended over the first.
        bitmap.eraseColor(0);
        solid.draw(new Canvas(bitmap));
        // In the pressed state the pixel that showed the shadow is nearly opaque and red, so the
        // pressed drawing covers that spot differently.
        assertEquals(0xE6, Color.alpha(bitmap.getPixel(88, 38)));
        assertTrue(Color.red(bitmap.getPixel(88, 38)) > 0xF0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cloudsScrollAndFadeAtTheEdges() throws Exception {
        CloudScrollView clouds = new CloudScrollView(context());
        // layout gives the view a 128×32 size, which draw() needs for its bitmap.
        clouds.layout(0, 0, 128, 32);
        Bitmap first = draw(clouds);
        // The two frames are 300 ms apart and must differ, which shows the clouds move over time
        // without any input.
        Thread.sleep(300);
        Bitmap second = draw(clouds);
        assertFalse(first.sameAs(second));
        // The top row is mostly transparent, while a pixel 10 rows down is fully opaque, so the
        // fade happens at the edge.
        assertTrue(Color.alpha(first.getPixel(10, 0)) < 64);
        assertEquals(255, Color.alpha(first.getPixel(10, 10)));
    }
}
