// Stand-in for Minecraft's client (the host game, not rebuilt): it only holds the screen shown.
package net.minecraft.client;

import net.minecraft.client.gui.screen.Screen;

public final class MinecraftClient {
    private static final MinecraftClient INSTANCE = new MinecraftClient();

    public Screen currentScreen;

    public static MinecraftClient getInstance() {
        return INSTANCE;
    }

    /**
     * Only stores; the game's also calls init().
     */
    public void setScreen(Screen screen) {
        currentScreen = screen;
    }
}
