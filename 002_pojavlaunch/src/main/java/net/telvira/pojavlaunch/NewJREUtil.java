/*
 * Installs a Java runtime by copying the asset folder components/jre-<major> into the runtime
 * folder Internal-<major>, unless that folder already has content. copyAssets walks the asset tree
 * recursively and creates parent folders as it writes each file; ensureInternalRuntime then checks
 * the folder again to report success.
 */
package net.telvira.pojavlaunch;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import net.telvira.pojavlaunch.multirt.MultiRTUtils;

/** Installs the Java runtime that the app's assets bundle ({@code components/jre-<major>}). */
public final class NewJREUtil {
    private NewJREUtil() {}

    /** True when the runtime {@code Internal-<major>} is installed, installing it first if needed. */
    public static boolean ensureInternalRuntime(Context ctx, int major) {
        File home = MultiRTUtils.getRuntimeHome("Internal-" + major);
        // Any entry in the folder counts as installed; e.g. major 17 checks runtimes/Internal-17,
        // and a missing folder lists as null, so it counts as not installed.
        if (isInstalled(home)) return true;
        try {
            copyAssets(ctx.getAssets(), "components/jre-" + major, home);
        } catch (IOException e) {
            Log.e("NewJREUtil", "Falha ao instalar o runtime " + major, e);
            return false;
        }
        // True only if the copy left at least one entry there.
        return isInstalled(home);
    }

    private static boolean isInstalled(File home) {
        String[] files = home.list();
        return files != null && files.length > 0;
    }

    private static void copyAssets(AssetManager am, String node, File dest) throws IOException {
        String[] children = am.list(node);
        // The asset listing is empty for a file, so a node without children is opened and copied
        // to dest as one file, replacing any file already there.
        if (children == null || children.length == 0) {
            try (InputStream in = am.open(node)) {
                dest.getParentFile().mkdirs();
                Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return;
        }
        for (String child : children) copyAssets(am, node + "/" + child, new File(dest, child));
    }
}
