package net.telvira.pojavlaunch.cobblemon.ingame;

import android.os.Handler;

import net.telvira.pojavlaunch.MainActivity;
import net.telvira.pojavlaunch.Tools;

import org.lwjgl.glfw.CallbackBridge;

/**
 * Injeta texto no chat do Minecraft via GLFW.
 * Aciona T (tecla do chat) → digita o texto → Enter.
 */
public final class GameChat {

    private GameChat() {}

    /** Envia um comando pelo chat, garantindo uma única "/" no início. */
    public static void sendCommand(String command) {
        String cmd = command == null ? "" : command.trim();
        while (cmd.startsWith("/")) cmd = cmd.substring(1).trim();
        if (cmd.isEmpty()) return;
        inject("/" + cmd);
    }

    /** Abre o chat, digita a mensagem e envia. */
    public static void sendChat(String message) {
        String msg = message == null ? "" : message.trim();
        if (msg.isEmpty()) return;
        inject(msg);
    }

    /**
     * Everything runs on the main handler. T is pressed now, the characters are typed 300 ms
     * later, and Enter follows 120 ms after that, about 420 ms in all.
     */
    private static void inject(String text) {
        // Libera a entrada pro jogo antes de injetar as teclas sintéticas.
        MainActivity.appDialogActive = false;
        final Handler h = Tools.MAIN_HANDLER;
        h.post(() -> CallbackBridge.sendKeyPress(GLFW_KEY_T));          // abre o chat
        h.postDelayed(() -> {
            for (int i = 0; i < text.length(); i++) {
                CallbackBridge.sendChar(text.charAt(i), 0);
            }
            // Enter is delayed so the typed characters are processed before the chat is submitted.
            h.postDelayed(() -> CallbackBridge.sendKeyPress(GLFW_KEY_ENTER), DELAY_BEFORE_ENTER_MS);
        }, DELAY_AFTER_OPEN_CHAT_MS);
    }

    private static final int GLFW_KEY_T = 84;
    private static final int GLFW_KEY_ENTER = 257;
    private static final int DELAY_AFTER_OPEN_CHAT_MS = 300;
    private static final int DELAY_BEFORE_ENTER_MS = 120;
}
