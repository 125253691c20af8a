// Stand-in for Mod Menu's API entry point (not served here): Mod Menu asks a mod for its config
// screen factory through it.
package com.terraformersmc.modmenu.api;

public interface ModMenuApi {
    /**
     * Abstract here; Mod Menu gives a default.
     */
    ConfigScreenFactory<?> getModConfigScreenFactory();
}
