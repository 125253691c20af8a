/*
 * Fetches a pipe-separated manifest and compares its first entry, the modpack version, with the
 * version stored in shared preferences. When they differ or the mods folder is empty, it clears
 * the old mods, downloads every listed file into the game directory and records the new version
 * only after all downloads finish. Progress reaches the listener as the average percentage across
 * files, and each run ends with onReady or onError. Each downloadAndDeploy call uses a fresh
 * instance, so the progress map never carries over between runs, and all work happens on the
 * caller's thread.
 */
package net.telvira.pojavlaunch.cobblemon;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import net.telvira.pojavlaunch.Tools;
import net.telvira.pojavlaunch.utils.DownloadUtils;

/**
 * Baixa o modpack do CDN direto pro diretório do jogo.
 * Lê o manifesto (versão + URLs separadas por "|", suporta "@path=subdir"), pula se já
 * baixado (cache por versão) e instala em mods/. Progresso pro-rata → barra única.
 */
public final class CobblemonCdnDownloader {

    private static final String TAG = "CobblemonCDN";

    // Manifesto do modpack no CDN.
    private static final String REMOTE_MANIFEST_URL =
            "https://cdn.launcher.example/download/pojav/update_cobblemon_central.js";

    private static final String PREFS = "CobblemonPrefs";
    /**
     * The stored version is cleared before a download and written back only after it completes, so
     * a non-empty value means the last download finished.
     */
    private static final String KEY_CDN_VERSION = "cdn_modpack_version";

    private CobblemonCdnDownloader() {}

    public static void downloadAndDeploy(Context ctx, CobblemonSetup.ModpackListener listener) {
        new CobblemonCdnDownloader().run(ctx, listener);
    }

    /**
     * Maps each manifest entry to its download percentage (0 to 100); it is keyed by the whole
     * entry text, so two identical entries share one slot.
     */
    private final HashMap<String, Integer> urlProgress = new HashMap<>();

    private void run(Context ctx, CobblemonSetup.ModpackListener listener) {
        try {
            // 1) Manifesto remoto.
            String manifest;
            try {
                // Any manifest failure goes to the offline branch instead of the outer catch, so
                // an already installed modpack can still be used without a connection.
                manifest = DownloadUtils.downloadString(REMOTE_MANIFEST_URL);
            } catch (Exception manifestFail) {
                // Só um modpack baixado por inteiro (versão gravada) serve sem o manifesto.
                if (modsPresent() && !ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                        .getString(KEY_CDN_VERSION, "").isEmpty()) {
                    Log.w(TAG, "Manifesto inacessível — usando modpack já baixado", manifestFail);
                    listener.onReady();
                } else {
                    listener.onError("Sem conexão pra baixar o modpack. Conecte à internet e tente de novo.");
                }
                return;
            }

            // 2) Parse das entradas separadas por "|" (vazias são descartadas).
            ArrayList<String> list = new ArrayList<>(Arrays.asList(manifest.split("\\|")));
            // Iterating backwards lets entries be removed by index without skipping the next one;
            // for example "v3| a.jar ||b.zip@path=config" becomes [v3, a.jar, b.zip@path=config].
            for (int i = list.size() - 1; i >= 0; i--) {
                String element = (list.get(i) == null) ? "" : list.get(i).trim();
                if (element.isEmpty()) list.remove(i); else list.set(i, element);
            }
            if (list.isEmpty()) {
                listener.onError("Manifesto do modpack vazio.");
                return;
            }

            // 3) Versão + cache.
            String version = list.get(0);
            SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // The version match is case-insensitive and also requires a non-empty mods folder, so
            // deleting the mods forces a fresh download even at the same version.
            if (version.equalsIgnoreCase(sp.getString(KEY_CDN_VERSION, "")) && modsPresent()) {
                Log.i(TAG, "Modpack já atualizado (" + version + ") — sem download");
                listener.onReady();
                return;
            }

            // 4) Baixar e instalar. Progresso pro-rata por arquivo: o map recebe 1 entrada por
            //    URL antes de começar (denominador estável) e cada callback atualiza a entrada
            //    do próprio arquivo.
            File gameDir = new File(Tools.DIR_GAME_NEW);
            if (!gameDir.isDirectory() && !gameDir.mkdirs())
                throw new IOException("Falha ao criar " + gameDir.getAbsolutePath());
            // Versão nova: os mods da anterior saem, e a versão gravada só volta com o download
            // inteiro, pra um jar renomeado ou removido não ficar junto dos novos.
            sp.edit().remove(KEY_CDN_VERSION).apply();
            // Only plain files directly under mods/ are deleted; subfolders, and files that
            // earlier versions placed in other @path directories, stay.
            File[] oldMods = new File(gameDir, "mods").listFiles();
            if (oldMods != null) for (File old : oldMods) if (old.isFile()) old.delete();
            urlProgress.clear();
            // Every entry gets a 0 slot before any download starts, so the average divides by the
            // full file count from the first callback: with three files, one done and one at half,
            // progress reads (100+50+0)/3 = 50.
            for (int i = 1; i < list.size(); i++) urlProgress.put(list.get(i), 0);
            listener.onProgress(0, "Baixando o modpack (" + version + ")");
            for (int i = 1; i < list.size(); i++) {
                String entry = list.get(i);
                if (entry.isEmpty()) continue;
                String url;
                String relativeDir = "mods/";
                // An entry such as "url@path=config" saves into config/ instead of mods/; an empty
                // path after the marker keeps mods/.
                if (entry.contains("@path=")) {
                    String[] parts = entry.split("@path=");
                    url = parts[0].trim();
                    if (parts.length >= 2 && !parts[1].trim().isEmpty()) relativeDir = parts[1].trim() + "/";
                } else url = entry;
                // The file name is the last "/" segment of the URL, taken as is, so any query text
                // stays in the name.
                String[] urlParts = url.split("/");
                File destination = new File(gameDir, relativeDir + urlParts[urlParts.length - 1]);
                // The destination is checked by canonical path, so an @path such as "../x" that
                // resolves outside gameDir aborts the whole run through the outer catch.
                if (!isInside(gameDir, destination))
                    throw new IOException("Destino fora do diretório do jogo: " + entry);
                File parentDir = destination.getParentFile();
                if (parentDir != null && !parentDir.isDirectory() && !parentDir.mkdirs())
                    throw new IOException("Falha ao criar " + parentDir.getAbsolutePath());
                if (destination.exists()) destination.delete();
                DownloadUtils.downloadFileMonitored(url, destination, new byte[8192], (downloaded, total) -> {
                    // The percentage is truncated to an int; when the total size is unknown (0 or
                    // less) the file counts as 0 until the loop marks it 100 after the call
                    // returns.
                    urlProgress.put(entry, total > 0 ? (int) ((downloaded / (float) total) * 100f) : 0);
                    listener.onProgress(avgProgress(), "Baixando o modpack (" + version + ")");
                });
                urlProgress.put(entry, 100);
            }

            // This is reached only after every file succeeded; any exception skips it and leaves
            // the version cleared, so the next run downloads again.
            sp.edit().putString(KEY_CDN_VERSION, version).apply();
            Log.i(TAG, "Modpack baixado do CDN (versão " + version + ")");
            listener.onReady();
        } catch (Throwable t) {
            Log.e(TAG, "Falha ao baixar o modpack do CDN", t);
            listener.onError("Falha ao baixar o modpack: " + t.getMessage());
        }
    }

    /**
     * Appending the separator keeps a sibling such as "/game2" from matching the base "/game".
     */
    private static boolean isInside(File baseDir, File target) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.startsWith(prefix);
    }

    /**
     * This is the integer mean of all slots, summed in a long and truncated, for example 100, 100
     * and 33 give 77.
     */
    private int avgProgress() {
        if (urlProgress.isEmpty()) return 0;
        long sum = 0;
        for (int v : urlProgress.values()) sum += v;
        return (int) (sum / urlProgress.size());
    }

    /**
     * This is true only when mods/ is a directory with at least one entry; list() returns null for
     * a missing folder, and a folder holding only subfolders also counts.
     */
    private boolean modsPresent() {
        File modsDir = new File(Tools.DIR_GAME_NEW, "mods");
        String[] files = modsDir.list();
        return modsDir.isDirectory() && files != null && files.length > 0;
    }
}
