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
        File legacy = new File(context().getFilesDir(), "runtimes/External-21/bin");
        legacy.mkdirs();

        LauncherActivity activity = start(LauncherActivity.class);

        assertTrue(shown(activity) instanceof CobblemonWelcomeFragment);
        File versions = new File(Tools.DIR_GAME_NEW, "versions");
        assertTrue(new File(versions, "1.21.1/1.21.1.json").isFile());
        assertTrue(new File(versions, "fabric-loader-0.19.2-1.21.1/fabric-loader-0.19.2-1.21.1.json").isFile());
        assertTrue(LauncherPreferences.DEFAULT_PREF.getBoolean("sodium_override", false));
        assertTrue(LauncherPreferences.DEFAULT_PREF.getBoolean("bigCoreAffinity", false));

        LauncherProfiles.load();
        Map<String, MinecraftProfile> profiles = LauncherProfiles.mainProfileJson.profiles;
        assertEquals(1, profiles.size());
        String id = profiles.keySet().iterator().next();
        assertEquals("Rede Cobblemon", profiles.get(id).name);
        assertEquals("fabric-loader-0.19.2-1.21.1", profiles.get(id).lastVersionId);
        assertEquals(id, LauncherPreferences.DEFAULT_PREF.getString("currentProfile", null));

        File runtime = new File(Tools.DIR_GAME_HOME, "runtimes/Internal-21/release");
        waitFor("the internal runtime", runtime::isFile);
        waitFor("the legacy runtime removed", () -> !legacy.getParentFile().exists());
    }
}
