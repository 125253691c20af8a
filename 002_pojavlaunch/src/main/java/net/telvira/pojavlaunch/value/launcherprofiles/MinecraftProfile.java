/*
 * Plain fields that Gson maps to one entry of the profiles file, keyed there by the profile id;
 * name is what the profile picker shows.
 */
package net.telvira.pojavlaunch.value.launcherprofiles;

/** A launcher profile: which game version to start, with which renderer, JVM args and folder. */
public class MinecraftProfile {
    public String name;
    public String lastVersionId;
    public String pojavRendererName;
    public String javaArgs;
    /** Null for the default game folder ({@code DIR_GAME_NEW}). */
    public String gameDir;
}
