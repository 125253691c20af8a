// Stand-in for the game's input bridge (GLFW key events into Minecraft, the host, not rebuilt):
// each key is logged under the tag "CallbackBridge", so a run can read what was typed.
package org.lwjgl.glfw;

import android.util.Log;

public final class CallbackBridge {
    private CallbackBridge() {}

    public static void sendKeyPress(int keyCode) {
        Log.i("CallbackBridge", "key " + keyCode);
    }

    /**
     * modifiers is unused here; the real bridge forwards it.
     */
    public static void sendChar(char keyChar, int modifiers) {
        Log.i("CallbackBridge", "char " + keyChar);
    }
}
