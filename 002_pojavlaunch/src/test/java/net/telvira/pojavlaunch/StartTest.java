/*
 * Robolectric tests of what LauncherActivity does at start-up. They check the onboarding shown on
 * a fresh install, the game files and preferences it writes, and the single "Rede Cobblemon"
 * profile it creates or repairs. They also check the runtimes it installs and removes in the
 * background, and the main menu shown once onboarded and logged in. Each test prepares its files
 * before start() and then reads the profiles back with LauncherProfiles.load.
 */
package net.telvira.pojavlaunch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Map;

import net.telvira.pojavlaunch.fragments.CobblemonWelcomeFragment;
import net.telvira.pojavlaunch.fragments.MainMenuFragment;
import net.telvira.pojavlaunch.prefs.LauncherPreferences;
import net.telvira.pojavlaunch.value.launcherprofiles.LauncherProfiles;
import net.telvira.pojavlaunch.value.launcherprofiles.MinecraftProfile;

import org.junit.Test;

public class StartTest extends LauncherTestBase {
    @Test
    public void firstStartSetsUpTheGameAndShowsTheOnboarding() throws Exception {
        // A leftover External-21 runtime is planted before start-up so that its removal can be
        // checked at the end. The wait checks the parent folder, runtimes/External-21, which must
        // vanish as a whole.
        File legacy = new File(context().getFilesDir(), "runtimes/External-21/bin");
        legacy.mkdirs();

        LauncherActivity activity = start(LauncherActivity.class);

        assertTrue(shown(activity) instanceof CobblemonWelcomeFragment);
        File versions = new File(Tools.DIR_GAME_NEW, "versions");
        assertTrue(new File(versions, "1.21.1/1.21.1.json").isFile());
        assertTrue(new File(versions, "fabric-loader-0.19.2-1.21.1/fabric-loader-0.19.2-1.21.1.json").isFile());
        // The getBoolean defaults are false, so these asserts fail unless start-up wrote true.
        assertTrue(LauncherPreferences.DEFAULT_PREF.getBoolean("sodium_override", false));
        assertTrue(LauncherPreferences.DEFAULT_PREF.getBoolean("bigCoreAffinity", false));

        LauncherProfiles.load();
        Map<String, MinecraftProfile> profiles = LauncherProfiles.mainProfileJson.profiles;
        // A fresh start must create exactly one profile and make it current under
        // "currentProfile".
        assertEquals(1, profiles.size());
        String id = profiles.keySet().iterator().next();
        assertEquals("Rede Cobblemon", profiles.get(id).name);
        assertEquals("fabric-loader-0.19.2-1.21.1", profiles.get(id).lastVersionId);
        assertEquals(id, LauncherPreferences.DEFAULT_PREF.getString("currentProfile", null));

        File runtime = new File(Tools.DIR_GAME_HOME, "runtimes/Internal-21/release");
        // The runtime is installed in the background, so the presence of its release file is
        // polled.
        waitFor("the internal runtime", runtime::isFile);
        waitFor("the legacy runtime removed", () -> !legacy.getParentFile().exists());
    }

    @Test
    public void onboardedAndLoggedInStartShowsTheMainMenu() throws Exception {
        LauncherActivity activity = startOnboarded("Ash");
        assertTrue(shown(activity) instanceof MainMenuFragment);
        assertEquals("LOGADO", text(activity, R.id.warriors_login_top_text));
    }

    @Test
    public void setupRepairsTheExistingProfileInsteadOfAddingOne() throws Exception {
        File game = new File(context().getFilesDir(), ".minecraft");
        game.mkdirs();
        // The file is written where LauncherProfiles.load later finds it. "mine" already carries
        // the launcher's profile name, with an old version and a custom gameDir, and "other" is
        // unrelated.
        java.nio.file.Files.write(new File(game, "launcher_profiles.json").toPath(), ("{\"profiles\":{"
                + "\"mine\":{\"name\":\"Rede Cobblemon\",\"lastVersionId\":\"1.20\",\"gameDir\":\"/custom\"},"
                + "\"other\":{\"name\":\"Vanilla\",\"lastVersionId\":\"1.20\"}}}").getBytes());

        start(LauncherActivity.class);

        LauncherProfiles.load();
        Map<String, MinecraftProfile> profiles = LauncherProfiles.mainProfileJson.profiles;
        // Two profiles means no new one was added. "mine" gets the Fabric version and javaArgs,
        // keeps its gameDir, and becomes current, while "other" keeps 1.20.
        assertEquals(2, profiles.size());
        assertEquals("fabric-loader-0.19.2-1.21.1", profiles.get("mine").lastVersionId);
        assertEquals("/custom", profiles.get("mine").gameDir);
        assertFalse(profiles.get("mine").javaArgs.isEmpty());
        assertEquals("1.20", profiles.get("other").lastVersionId);
        assertEquals("mine", LauncherPreferences.DEFAULT_PREF.getString("currentProfile", null));
    }
}
