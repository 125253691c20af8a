/*
 * Loads and saves the launcher profiles file in the game folder through Gson, keeping the parsed
 * result in the static mainProfileJson that other classes read directly. load must run before that
 * field is read, and write saves whatever the field holds at that time.
 */
package net.telvira.pojavlaunch.value.launcherprofiles;

import android.util.Log;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import net.telvira.pojavlaunch.Tools;

/** The launcher profiles, kept as {@code launcher_profiles.json} in the game folder. */
public final class LauncherProfiles {
    /**
     * Null until the first load; load replaces the object, so references taken earlier keep the
     * old data.
     */
    public static MinecraftLauncherProfiles mainProfileJson;

    private LauncherProfiles() {}

    public static class MinecraftLauncherProfiles {
        public Map<String, MinecraftProfile> profiles = new HashMap<>();
    }

    private static File file() {
        return new File(Tools.DIR_GAME_NEW, "launcher_profiles.json");
    }

    /** Reads the file; a missing or unreadable one gives no profiles. */
    public static void load() {
        MinecraftLauncherProfiles read = null;
        try {
            read = new Gson().fromJson(new String(Files.readAllBytes(file().toPath()),
                    StandardCharsets.UTF_8), MinecraftLauncherProfiles.class);
        } catch (Exception e) {
            // Covers a missing file as well as malformed JSON; either is only logged, at info
            // level.
            Log.i("LauncherProfiles", "Sem perfis salvos: " + e);
        }
        // Gson gives null for an empty file, and a file that sets profiles to null leaves the map
        // null; both become empty here so readers can iterate without checks.
        if (read == null) read = new MinecraftLauncherProfiles();
        if (read.profiles == null) read.profiles = new HashMap<>();
        mainProfileJson = read;
    }

    public static void write() {
        try {
            file().getParentFile().mkdirs();
            Files.write(file().toPath(), new Gson().toJson(mainProfileJson).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Write failures are only logged, and the caller is not told.
            Log.e("LauncherProfiles", "Falha ao gravar os perfis", e);
        }
    }
}
