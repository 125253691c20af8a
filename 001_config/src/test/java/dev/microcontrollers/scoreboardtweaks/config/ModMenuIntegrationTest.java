/*
 * Checks the config factory's screen: it must be a new screen rather than the parent, carry the
 * mod's title, and make the parent the client's current screen again when closed.
 */
package dev.microcontrollers.scoreboardtweaks.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import net.minecraft.client.MinecraftClient;
import net.minecraft.client.gui.screen.Screen;
import net.minecraft.text.Text;

import org.junit.Test;

public class ModMenuIntegrationTest {
    @Test
    public void factoryMakesConfigScreenThatClosesBackToParent() {
        MinecraftClient client = MinecraftClient.getInstance();
        Screen parent = new Screen(Text.literal("Mods")) { };
        Screen config = new ModMenuIntegration().getModConfigScreenFactory().create(parent);
        // The config screen is made current first, so the final assertion shows that close()
        // really switched back.
        client.setScreen(config);

        assertNotSame(parent, config);
        assertEquals("Scoreboard Tweaks", config.getTitle().getString());
        config.close();
        assertEquals(parent, client.currentScreen);
    }
}
