/*
 * Stores an account as JSON through Gson: save writes the public fields to a file named after the
 * username in the accounts folder, and load reads a name's file back into a new object.
 */
package net.telvira.pojavlaunch.value;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.telvira.pojavlaunch.Tools;

/** A game account, kept as {@code DIR_ACCOUNT_NEW/<username>.json}. */
public class MinecraftAccount {
    public String username;
    public boolean isMicrosoft;

    public void save() throws IOException {
        File file = file(username);
        // Creates the accounts folder on the first save; an existing file is overwritten.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new Gson().toJson(this).getBytes(StandardCharsets.UTF_8));
    }

    public static MinecraftAccount load(String name) throws IOException {
        // A missing file throws an IOException here, which PojavProfile passes on to its caller.
        String json = new String(Files.readAllBytes(file(name).toPath()), StandardCharsets.UTF_8);
        return new Gson().fromJson(json, MinecraftAccount.class);
    }

    private static File file(String name) {
        return new File(Tools.DIR_ACCOUNT_NEW, name + ".json");
    }
}
