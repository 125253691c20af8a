/*
 * Stores an auto-login token as one UTF-8 file in the game directory; saveToken writes it and
 * clear deletes it, and LoginState.logout calls clear. tokenFile resolves the path from the Tools
 * directories on every call, so both methods use the current setting.
 */
package net.telvira.pojavlaunch.cobblemon.login;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import net.telvira.pojavlaunch.Tools;

public final class TokenFileUtils {

    private static final String TAG = "CobblemonAuth";

    public static final String TOKEN_FILENAME = "nunca_compartilhe_esse_arquivo.token";

    private TokenFileUtils() {}

    public static void saveToken(@Nullable String token) {
        // Null or empty tokens are ignored, leaving any existing file as it is.
        if (token == null || token.isEmpty()) return;
        try {
            File target = tokenFile();
            File parent = target.getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();

            // Append mode false overwrites any earlier token, and the sync pushes the bytes to
            // storage before the stream closes.
            try (FileOutputStream fos = new FileOutputStream(target, false)) {
                fos.write(token.getBytes(StandardCharsets.UTF_8));
                fos.getFD().sync();
            }
            // Only the token's length and the file path are logged, never its content.
            Log.i(TAG, "Token de auto-login gravado (" + token.length() + " chars) em "
                    + target.getAbsolutePath());
        } catch (Throwable t) {
            // Any failure is logged and swallowed here, so callers never see an exception.
            Log.w(TAG, "Falha ao gravar token de auto-login", t);
        }
    }

    public static void clear() {
        try {
            File f = tokenFile();
            if (f.exists()) {
                f.delete();
            }
        } catch (Throwable ignored) {}
    }

    @NonNull public static File tokenFile() {
        String gameRoot = Tools.DIR_GAME_NEW;
        // When the new game directory is unset, the file goes under DIR_GAME_HOME + "/.minecraft";
        // either way the name is TOKEN_FILENAME.
        if (gameRoot == null || gameRoot.isEmpty()) {
            gameRoot = Tools.DIR_GAME_HOME + "/.minecraft";
        }
        return new File(gameRoot, TOKEN_FILENAME);
    }
}
