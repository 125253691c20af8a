// Stand-in for Minecraft's text component (the host game, not rebuilt): a plain string.
package net.minecraft.text;

/**
 * In the game, Text is an interface.
 */
public final class Text {
    private final String string;

    private Text(String string) {
        this.string = string;
    }

    public static Text literal(String string) {
        return new Text(string);
    }

    public String getString() {
        return string;
    }
}
