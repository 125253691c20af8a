/*
 * Builds the mod's settings screen: an empty screen with the mod's name as its title, whose only
 * behaviour is to hand the display back to the screen it was opened from.
 */
package dev.microcontrollers.scoreboardtweaks.config;

import net.minecraft.client.MinecraftClient;
import net.minecraft.client.gui.screen.Screen;
import net.minecraft.text.Text;

public class ScoreboardTweaksConfig {
    /** The mod's config screen over {@code parent}; closing it shows the parent again. */
    public static Screen configScreen(Screen parent) {
        return new Screen(Text.literal("Scoreboard Tweaks")) {
            @Override
            public void close() {
                // The parent is captured per call, so each opening returns to its own caller.
                MinecraftClient.getInstance().setScreen(parent);
            }
        };
    }
}
