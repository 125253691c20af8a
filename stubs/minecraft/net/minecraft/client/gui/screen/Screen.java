// Stand-in for Minecraft's screen class (the host game, not rebuilt): a titled screen; close()
// leaves it, as the game's does, through the client.
package net.minecraft.client.gui.screen;

import net.minecraft.client.MinecraftClient;
import net.minecraft.text.Text;

public abstract class Screen {
    protected final Text title;

    protected Screen(Text title) {
        this.title = title;
    }

    public Text getTitle() {
        return title;
    }

    public void close() {
        MinecraftClient.getInstance().setScreen(null);
    }
}
