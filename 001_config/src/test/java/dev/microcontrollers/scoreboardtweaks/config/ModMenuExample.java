/*
 * Steps through by hand what the mod list does with the config factory. It shows a parent screen,
 * opens the factory's screen over it and closes that, printing the current screen's title at each
 * step.
 */
package dev.microcontrollers.scoreboardtweaks.config;

import net.minecraft.client.MinecraftClient;
import net.minecraft.client.gui.screen.Screen;
import net.minecraft.text.Text;

/** Plays Mod Menu's part: opens the mod's config screen over a parent, then closes it. */
public class ModMenuExample {
    public static void main(String[] args) {
        MinecraftClient client = MinecraftClient.getInstance();
        Screen modList = new Screen(Text.literal("Mods")) { };
        client.setScreen(modList);
        System.out.println("shown: " + client.currentScreen.getTitle().getString());

        // The factory is given the parent here; the returned screen's close() is what later brings
        // that parent back.
        Screen config = new ModMenuIntegration().getModConfigScreenFactory().create(modList);
        client.setScreen(config);
        System.out.println("shown: " + client.currentScreen.getTitle().getString());

        client.currentScreen.close();
        // Expected to print the parent's title again, which is what the integration test asserts.
        System.out.println("closed; shown: " + client.currentScreen.getTitle().getString());
    }
}
