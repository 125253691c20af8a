/*
 * Locates and removes the Java runtimes under DIR_GAME_HOME/runtimes, each one a folder named
 * after the runtime.
 */
package net.telvira.pojavlaunch.multirt;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.stream.Stream;

import net.telvira.pojavlaunch.Tools;

/** The Java runtimes installed under {@code DIR_GAME_HOME/runtimes}, one folder each. */
public final class MultiRTUtils {
    private MultiRTUtils() {}

    public static File getRuntimeHome(String name) {
        return new File(Tools.DIR_GAME_HOME, "runtimes/" + name);
    }

    /** Deletes the runtime; throws when none of that name is installed. */
    public static void removeRuntimeNamed(String name) throws IOException {
        File home = getRuntimeHome(name);
        if (!home.isDirectory()) throw new IOException("Runtime não encontrado: " + name);
        try (Stream<java.nio.file.Path> paths = Files.walk(home.toPath())) {
            // Reverse order sorts children before their parent (a/b/c, then a/b, then a), so each
            // folder is already empty when it is deleted.
            paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }
}
