/*
 * Registers the mod's config screen with Mod Menu, on the client only, by handing Mod Menu a
 * factory.
 */
package dev.microcontrollers.scoreboardtweaks.config;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class ModMenuIntegration implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // The method reference serves as the factory and is given the parent screen.
        return ScoreboardTweaksConfig::configScreen;
    }
}
