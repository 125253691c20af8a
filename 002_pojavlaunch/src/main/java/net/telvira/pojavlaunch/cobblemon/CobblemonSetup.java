package net.telvira.pojavlaunch.cobblemon;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.util.Log;

import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;
import com.google.android.play.core.splitinstall.SplitInstallRequest;
import com.google.android.play.core.splitinstall.SplitInstallSessionState;
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener;
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.telvira.pojavlaunch.NewJREUtil;
import net.telvira.pojavlaunch.Tools;
import net.telvira.pojavlaunch.multirt.MultiRTUtils;
import net.telvira.pojavlaunch.prefs.LauncherPreferences;
import net.telvira.pojavlaunch.value.launcherprofiles.LauncherProfiles;
import net.telvira.pojavlaunch.value.launcherprofiles.MinecraftProfile;

/**
 * Edição Cobblemon — provisiona o jogo base, o modpack, o JRE 21 interno,
 * a controlmap e o perfil "Rede Cobblemon" sem intervenção do jogador.
 */
public final class CobblemonSetup {

    private static final String TAG = "CobblemonSetup";
    private static final String ASSET_BASE_VERSIONS = "cobblemon_versions"; // JSONs da versão base+fabric
    private static final String ASSET_BASE_ZIP = "cobblemon/base/base.zip"; // jogo Vanilla 1.21.1 + Fabric 0.19.2, self-contained
    private static final String ASSET_MODPACK = "cobblemon/modpack";
    private static final String ASSET_VERSION = "cobblemon/version";
    private static final String ASSET_VERSION_FILE = "cobblemon/modpack-version.txt";
    private static final String ASSET_PACK_NAME = "cobblemon_modpack";
    private static final String ASSET_CONTROLMAP = "cobblemon/controlmap";
    /**
     * Bump this string to make ensureControlmap redeploy on the next setup.
     */
    private static final String CONTROLMAP_VERSION = "5";
    // Mods extras e a config deles, aplicados por ensureExtraMods.
    private static final String ASSET_EXTRA_MODS = "cobblemon/extra_mods";
    private static final String ASSET_EXTRA_MODS_CONFIG = "cobblemon/extra_mods_config";
    // Configs que sempre sobrescrevem as do jogo.
    private static final String ASSET_CONFIG_OVERRIDES = "cobblemon/config_overrides";

    private static final String PREFS = "CobblemonPrefs";
    private static final String KEY_DEPLOYED_VERSION = "modpack_deployed_version"; // versão do modpack já deployada
    private static final String KEY_JRE16K_MIGRATED = "jre16k_migrated_v1";       // migração do JRE 16KB já feita
    private static final String KEY_CONTROLMAP_VERSION = "controlmap_deployed_version"; // versão da controlmap já aplicada

    private static final int JRE_MAJOR_VERSION = 21;

    private CobblemonSetup() {
    }

    /**
     * Se os JSONs de versão do jogo (1.21.1 vanilla + fabric-loader-0.19.2)
     * faltarem em {GAME_HOME}/versions, redeploya-os do asset embutido.
     * Só checa presença, não versão.
     */
    public static void ensureVersionsDeployed(Context ctx) {
        try {
            if (Tools.DIR_GAME_NEW == null) return;
            File versions = new File(Tools.DIR_GAME_NEW, "versions");
            File baseJson = new File(versions, BASE_GAME_VERSION + "/" + BASE_GAME_VERSION + ".json");
            File fabricJson = new File(versions, CobblemonConfig.FABRIC_VERSION_ID + "/" + CobblemonConfig.FABRIC_VERSION_ID + ".json");
            // Only presence is checked, so outdated JSONs with the right names are kept.
            if (baseJson.isFile() && fabricJson.isFile()) return;
            AssetManager am = ctx.getAssets();
            copyTree(am, ASSET_BASE_VERSIONS, versions);
            Log.i(TAG, "JSONs de versão deployados do APK base (boot, processo " + android.os.Process.myPid() + ")");
        } catch (Throwable t) {
            Log.e(TAG, "ensureVersionsDeployed falhou", t);
        }
    }

    /**
     * Garante o profile; a migração do JRE 16KB, o runtime, a controlmap e o
     * deploy do modpack rodam numa thread dedicada.
     */
    public static void ensureSetup(final Context ctx) {
        // Defaults desta Edição: override do Sodium e afinidade com os núcleos grandes.
        try {
            // apply() writes asynchronously and overwrites whatever the player set, on every
            // setup.
            LauncherPreferences.DEFAULT_PREF.edit()
                    .putBoolean("sodium_override", true)
                    .putBoolean("bigCoreAffinity", true)
                    .apply();
        } catch (Throwable ignored) {
        }
        try {
            // Runs on the caller's thread, so the profile is selected before the background work
            // starts.
            ensureProfile();
        } catch (Throwable t) {
            Log.e(TAG, "Falha ao criar profile Cobblemon", t);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Migration runs before ensureRuntimeReady on the same thread, so the legacy
                    // runtime is handled before the internal one is ensured. Each step has its own
                    // catch, so one failure does not stop the later steps.
                    migrateJre16kIfNeeded(ctx);
                } catch (Throwable t) {
                    Log.e(TAG, "Falha na migração 16KB do JRE", t);
                }
                ensureRuntimeReady(ctx);
                try {
                    ensureControlmap(ctx);
                } catch (Throwable t) {
                    Log.e(TAG, "Falha ao aplicar controlmap", t);
                }
                try {
                    // The bundled deploy runs only when the assets carry mods. Otherwise mods come
                    // from the download path in ensureModpackReady.
                    if (modpackInAssets(ctx)) {
                        deployModpackIfNeeded(ctx);
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "Falha ao deployar modpack", t);
                }
            }
        }, "CobblemonDeploy").start();
    }

    /** Esquece a versão deployada e re-deploya o modpack numa thread de fundo. */
    public static void forceRedeploy(final Context ctx) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // apply() updates the in-memory prefs at once, so deployModpackIfNeeded reads
                    // the removed key as "" and always redeploys.
                    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                            .edit().remove(KEY_DEPLOYED_VERSION).apply();
                    deployModpackIfNeeded(ctx);
                } catch (Throwable t) {
                    Log.e(TAG, "Falha no re-deploy do modpack", t);
                }
            }
        }, "CobblemonRedeploy").start();
    }

    /** Migração one-shot: remove o runtime antigo External-21. */
    private static void migrateJre16kIfNeeded(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The flag is set even when removal threw, so the legacy runtime removal is attempted at
        // most once per install.
        if (prefs.getBoolean(KEY_JRE16K_MIGRATED, false)) return;

        final String legacyRuntime = "External-21";
        try {
            MultiRTUtils.removeRuntimeNamed(legacyRuntime);
            Log.i(TAG, "JRE 4KB baixado removido p/ migração 16KB: " + legacyRuntime);
        } catch (Throwable nf) {
            Log.i(TAG, "Migração 16KB: nada a remover em " + legacyRuntime);
        }

        prefs.edit().putBoolean(KEY_JRE16K_MIGRATED, true).apply();
    }

    /** Garante o runtime interno do Java 21 via {@link NewJREUtil#ensureInternalRuntime}. */
    static synchronized boolean ensureRuntimeReady(Context ctx) {
        try {
            // A false result is logged and returned. In ensureSetup the controlmap and modpack
            // deploy still run afterwards; ensureModpackReady reports it as an error.
            if (!NewJREUtil.ensureInternalRuntime(ctx, JRE_MAJOR_VERSION)) {
                Log.e(TAG, "Não foi possível garantir o JRE " + JRE_MAJOR_VERSION + " interno");
                return false;
            } else {
                Log.i(TAG, "JRE " + JRE_MAJOR_VERSION + " interno garantido (Internal-21)");
                return true;
            }
        } catch (Throwable t) {
            Log.e(TAG, "Falha ao garantir o JRE interno", t);
            return false;
        }
    }

    /**
     * Garante o profile "Rede Cobblemon" com o renderer, os args da JVM e a
     * versão certos, reaplicando-os a cada setup, e o marca como atual.
     */
    private static void ensureProfile() {
        LauncherProfiles.load();
        String renderer = CobblemonConfig.pickRenderer();
        // The first profile named "Rede Cobblemon" wins. Renderer, JVM args and version are forced
        // back each time, but gameDir of an existing profile is left alone.
        for (Map.Entry<String, MinecraftProfile> e : LauncherProfiles.mainProfileJson.profiles.entrySet()) {
            MinecraftProfile p = e.getValue();
            if (p != null && CobblemonConfig.PROFILE_NAME.equals(p.name)) {
                boolean dirty = false;
                if (!renderer.equals(p.pojavRendererName)) {
                    p.pojavRendererName = renderer;
                    dirty = true;
                }
                if (!CobblemonConfig.DEFAULT_JVM_ARGS.equals(p.javaArgs)) {
                    p.javaArgs = CobblemonConfig.DEFAULT_JVM_ARGS;
                    dirty = true;
                }
                // Re-aponta a versão do profile pra "fabric-loader-0.19.2-1.21.1".
                if (!CobblemonConfig.FABRIC_VERSION_ID.equals(p.lastVersionId)) {
                    p.lastVersionId = CobblemonConfig.FABRIC_VERSION_ID;
                    dirty = true;
                }
                if (dirty) {
                    LauncherProfiles.write();
                    Log.i(TAG, "Profile Cobblemon atualizado (renderer=" + renderer + ")");
                }
                // Selected even when nothing changed, so the player's current profile is reset on
                // every setup.
                setCurrent(e.getKey());
                return;
            }
        }
        MinecraftProfile p = new MinecraftProfile();
        p.name = CobblemonConfig.PROFILE_NAME;
        p.lastVersionId = CobblemonConfig.FABRIC_VERSION_ID;
        p.pojavRendererName = renderer;
        p.javaArgs = CobblemonConfig.DEFAULT_JVM_ARGS;
        p.gameDir = null; // default (DIR_GAME_NEW)
        // The random UUID only keys the profile map. Lookup is always by name.
        String id = UUID.randomUUID().toString();
        LauncherProfiles.mainProfileJson.profiles.put(id, p);
        LauncherProfiles.write();
        setCurrent(id);
        Log.i(TAG, "Profile Cobblemon criado: " + id);
    }

    private static void setCurrent(String id) {
        LauncherPreferences.DEFAULT_PREF.edit().putString("currentProfile", id).apply();
    }

    /**
     * Extrai o modpack dos assets pra GAME_HOME, só quando a versão do
     * modpack mudou ou a pasta de mods está vazia/ausente.
     */
    private static synchronized void deployModpackIfNeeded(Context ctx) throws IOException {
        AssetManager am = ctx.getAssets();
        // Failures inside are logged and swallowed, so the modpack deploy goes on even if the base
        // game could not be extracted.
        deployBaseGameIfNeeded(ctx);
        String version = readBundledVersion(am);
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String deployed = prefs.getString(KEY_DEPLOYED_VERSION, "");

        File gameDir = new File(Tools.DIR_GAME_NEW);
        File modsDir = new File(gameDir, "mods");
        // Mods apagados do disco: redeploya mesmo com a versão batendo.
        String[] modsList = modsDir.list();
        boolean modsMissing = !modsDir.isDirectory() || modsList == null || modsList.length == 0;
        // readBundledVersion never returns an empty string, so the "" default for a fresh install
        // never matches and the first run always deploys. A version change or an empty or missing
        // mods folder also forces a full redeploy.
        if (version.equals(deployed) && !modsMissing) {
            return; // já deployado e íntegro
        }

        if (!gameDir.isDirectory() && !gameDir.mkdirs()) {
            throw new IOException("Falha ao criar " + gameDir);
        }

        // 1) {GAME_HOME}/versions
        copyTree(am, ASSET_VERSION, new File(gameDir, "versions"));

        // 2) mods — apaga a pasta antiga inteira e repõe a do modpack.
        deleteRecursive(modsDir);
        copyTree(am, ASSET_MODPACK + "/mods", modsDir);

        // 3) config
        copyTree(am, ASSET_MODPACK + "/config", new File(gameDir, "config"));

        // 4) resourcepacks + arquivos root.
        copyTree(am, ASSET_MODPACK + "/resourcepacks", new File(gameDir, "resourcepacks"));
        copyTree(am, ASSET_MODPACK + "/root", gameDir);

        // The version is recorded only after every copy above succeeded. Any IOException leaves
        // the old value, so the next setup retries the whole deploy.
        prefs.edit().putString(KEY_DEPLOYED_VERSION, version).apply();
        Log.i(TAG, "Modpack Cobblemon deployado (versao " + version + ")");
    }

    private static final String BASE_GAME_VERSION = "1.21.1";  // ID da versão vanilla base

    /**
     * Extrai o jogo base embutido ({@link #ASSET_BASE_ZIP}) em {@code GAME_HOME},
     * uma vez. No-op se o JAR já estiver no lugar ou se o zip não estiver nos assets.
     * false se a extração falhou.
     */
    private static synchronized boolean deployBaseGameIfNeeded(Context ctx) {
        File vanillaJar = new File(Tools.DIR_GAME_NEW, "versions/" + BASE_GAME_VERSION + "/" + BASE_GAME_VERSION + ".jar");
        try {
            File gameDir = new File(Tools.DIR_GAME_NEW);
            // Presence of the vanilla jar alone marks the base game as extracted. Other files from
            // the zip are not checked, so a failed extraction deletes the jar again.
            if (vanillaJar.isFile()) {
                return true;   // jogo já extraído, nada a fazer
            }
            AssetManager am = ctx.getAssets();
            final InputStream in;
            try {
                in = am.open(ASSET_BASE_ZIP);
            } catch (IOException noZip) {
                Log.w(TAG, "base.zip ausente nos assets — sem jogo base embutido");
                return true;
            }
            if (!gameDir.isDirectory() && !gameDir.mkdirs()) {
                throw new IOException("Falha ao criar " + gameDir);
            }
            // The ZipInputStream closes the asset stream when extraction ends or fails.
            unzipStreamTo(in, gameDir);
            Log.i(TAG, "Jogo base 1.21.1 extraído do base.zip (self-contained)");
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "Falha ao extrair o jogo base (base.zip)", t);
            vanillaJar.delete();
            return false;
        }
    }

    /** Extrai um ZIP (do stream) em {@code dest} preservando caminhos. */
    private static void unzipStreamTo(InputStream in, File dest) throws IOException {
        try (ZipInputStream zis = new ZipInputStream(in)) {
            ZipEntry e;
            byte[] buf = new byte[65536];
            while ((e = zis.getNextEntry()) != null) {
                File out = new File(dest, e.getName());
                if (e.isDirectory()) {
                    if (!out.isDirectory() && !out.mkdirs()) throw new IOException("Falha ao criar " + out);
                } else {
                    File parent = out.getParentFile();
                    if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                        throw new IOException("Falha ao criar " + parent);
                    }
                    try (FileOutputStream fos = new FileOutputStream(out)) {
                        // read returns -1 at the end of each entry, which ends the loop. The
                        // buffer is reused across entries.
                        int n; while ((n = zis.read(buf)) > 0) fos.write(buf, 0, n);
                    }
                }
                zis.closeEntry();
            }
        }
    }

    /**
     * Aplica a controlmap em {@code GAME_HOME/controlmap/}. Redeploy em
     * bump de {@link #CONTROLMAP_VERSION}.
     */
    private static synchronized void ensureControlmap(Context ctx) {
        try {
            SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // Bump CONTROLMAP_VERSION to push a new layout. The copy overwrites shipped files but
            // leaves extra ones in place.
            if (CONTROLMAP_VERSION.equals(prefs.getString(KEY_CONTROLMAP_VERSION, ""))) return;
            File dest = new File(Tools.DIR_GAME_HOME, "controlmap");
            copyTree(ctx.getAssets(), ASSET_CONTROLMAP, dest);
            prefs.edit().putString(KEY_CONTROLMAP_VERSION, CONTROLMAP_VERSION).apply();
            Log.i(TAG, "Controlmap deployado (v" + CONTROLMAP_VERSION + ")");
        } catch (Throwable t) {
            Log.e(TAG, "ensureControlmap falhou", t);
        }
    }

    /**
     * Copia os mods extras (assets/{@link #ASSET_EXTRA_MODS}) pra pasta de mods,
     * a config deles (assets/{@link #ASSET_EXTRA_MODS_CONFIG}) pra {@code config/}
     * sem sobrescrever o que já existe, e os overrides de config por cima.
     */
    private static synchronized void ensureExtraMods(Context ctx) {
        try {
            File gameDir = new File(Tools.DIR_GAME_NEW);
            File modsDir = new File(gameDir, "mods");
            // If the mods folder cannot be created, nothing is copied and no error is reported.
            if (!modsDir.isDirectory() && !modsDir.mkdirs()) return;
            // Mods extras: sempre substituem.
            copyTree(ctx.getAssets(), ASSET_EXTRA_MODS, modsDir);
            // Config dos mods extras: só preenche o que não existe.
            copyTreeIfAbsent(ctx.getAssets(), ASSET_EXTRA_MODS_CONFIG, new File(gameDir, "config"));
            // Overrides de config: sempre sobrescrevem.
            copyTree(ctx.getAssets(), ASSET_CONFIG_OVERRIDES, new File(gameDir, "config"));
        } catch (Throwable t) {
            Log.e(TAG, "ensureExtraMods falhou", t);
        }
    }

    /** Igual a copyTree mas só grava arquivos que AINDA NÃO existem (nunca sobrescreve). */
    private static void copyTreeIfAbsent(AssetManager am, String node, File dest) throws IOException {
        String[] children = am.list(node);
        if (children == null) return;
        // Any existing destination, even a directory with the same name, blocks the write. Files
        // already on disk keep their content.
        if (children.length == 0) {   // é um arquivo
            if (!dest.exists()) copyFile(am, node, dest);
            return;
        }
        if (!dest.isDirectory() && !dest.mkdirs()) throw new IOException("Falha ao criar " + dest);
        for (String child : children) {
            copyTreeIfAbsent(am, node + "/" + child, new File(dest, child));
        }
    }

    /** Versão do modpack embutido; "embedded" se o arquivo faltar ou estiver vazio. */
    private static String readBundledVersion(AssetManager am) {
        try {
            InputStream in = am.open(ASSET_VERSION_FILE);
            try {
                String v = readAllText(in).trim();
                // Never returns empty. A missing or blank file maps to "embedded", so such builds
                // share one deploy key.
                return v.isEmpty() ? "embedded" : v;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return "embedded";
        }
    }

    private static String readAllText(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[512];
        int n;
        while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        return new String(bos.toByteArray(), "UTF-8");
    }

    /** Copia recursivamente um asset (pasta ou arquivo) pra {@code dest}. */
    private static void copyTree(AssetManager am, String node, File dest) throws IOException {
        String[] children = am.list(node);
        // AssetManager.list returns an empty array both for a plain file and for a missing path.
        // Both go to copyFile, where a missing path is a silent no-op.
        if (children == null) {
            return;
        }
        if (children.length == 0) {
            copyFile(am, node, dest);
            return;
        }
        if (!dest.isDirectory() && !dest.mkdirs()) {
            throw new IOException("Falha ao criar " + dest);
        }
        for (String child : children) {
            copyTree(am, node + "/" + child, new File(dest, child));
        }
    }

    private static void copyFile(AssetManager am, String assetPath, File dest) throws IOException {
        final InputStream in;
        try {
            in = am.open(assetPath);
        } catch (IOException noFile) {
            // A path that cannot be opened is skipped silently, so a missing asset never fails the
            // copy.
            return; // não é um arquivo (ou não existe)
        }
        File parent = dest.getParentFile();
        if (parent != null && !parent.isDirectory()) {
            parent.mkdirs();
        }
        // .tmp → rename: morte no meio não deixa arquivo truncado no destino.
        File tmp = new File(dest.getAbsolutePath() + ".tmp");
        boolean ok = false;
        try (InputStream src = in; FileOutputStream out = new FileOutputStream(tmp)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = src.read(buf)) > 0) out.write(buf, 0, n);
            ok = true;
        } finally {
            // The partial .tmp is removed on a read or write error, and the exception still
            // propagates to the caller.
            if (!ok) tmp.delete();
        }
        // The old file is removed before the rename. Between the two steps the destination is
        // briefly absent, and a crash there leaves only the .tmp file.
        dest.delete();
        if (!tmp.renameTo(dest)) {
            tmp.delete();
            throw new IOException("Falha ao gravar " + dest);
        }
    }

    private static void deleteRecursive(File f) {
        // Null or missing paths are a no-op. Failed deletes are ignored, so leftovers can survive.
        if (f == null || !f.exists()) return;
        File[] kids = f.listFiles();
        if (kids != null) {
            for (File k : kids) deleteRecursive(k);
        }
        f.delete();
    }

    /** true se o modpack embutido tem mods nos assets. */
    private static boolean modpackInAssets(Context ctx) {
        try {
            String[] mods = ctx.getAssets().list(ASSET_MODPACK + "/mods");
            return mods != null && mods.length > 0;
        } catch (IOException e) {
            return false;
        }
    }

    /** true se a pasta de mods existe e não está vazia. */
    private static boolean modsPresent() {
        File modsDir = new File(Tools.DIR_GAME_NEW, "mods");
        String[] entries = modsDir.list();
        return modsDir.isDirectory() && entries != null && entries.length > 0;
    }

    /**
     * These callbacks are invoked from background threads, not the UI thread.
     */
    public interface ModpackListener {
        void onProgress(int pct, String label);

        void onReady();

        void onError(String msg);
    }

    /**
     * Prepara o lançamento numa thread de fundo: extrai o jogo base, garante o
     * JRE e baixa o modpack pelo downloader do CDN; ao concluir, aplica os mods
     * extras antes de avisar o listener.
     */
    public static void ensureModpackReady(final Activity activity, final ModpackListener listener) {
        final Context ctx = activity.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!deployBaseGameIfNeeded(ctx)) throw new IOException("Falha ao extrair o jogo base");
                    if (!ensureRuntimeReady(ctx)) throw new IOException("JRE " + JRE_MAJOR_VERSION + " interno indisponível");
                    // The wrapper's onReady runs ensureExtraMods on whatever thread the downloader
                    // calls it from. A failure there is logged and the listener still gets
                    // onReady.
                    cdnDownloadModpack(ctx, new ModpackListener() {
                        @Override
                        public void onProgress(int pct, String label) {
                            listener.onProgress(pct, label);
                        }

                        @Override
                        public void onReady() {
                            try {
                                ensureExtraMods(ctx);
                            } catch (Throwable t) {
                                Log.e(TAG, "ensureExtraMods (perf) falhou", t);
                            }
                            listener.onReady();
                        }

                        @Override
                        public void onError(String msg) {
                            listener.onError(msg);
                        }
                    });
                } catch (Throwable t) {
                    Log.e(TAG, "ensureModpackReady falhou", t);
                    // getMessage() may be null, which shows up as the text "null" in the message.
                    listener.onError("Falha ao preparar o modpack: " + t.getMessage());
                }
            }
        }, "CobblemonModpackReady").start();
    }

    /**
     * Chama {@code CobblemonCdnDownloader.downloadAndDeploy} por reflexão; se a
     * classe não estiver no build, reporta o erro ao listener.
     */
    private static void cdnDownloadModpack(Context ctx, final ModpackListener listener) {
        try {
            Class<?> cls = Class.forName("net.telvira.pojavlaunch.cobblemon.CobblemonCdnDownloader");
            java.lang.reflect.Method m = cls.getMethod("downloadAndDeploy", Context.class, ModpackListener.class);
            // Static method, hence the null receiver. Exceptions thrown inside downloadAndDeploy
            // are also caught below and reported as onError.
            m.invoke(null, ctx, listener);
        } catch (Throwable noCdn) {
            Log.e(TAG, "CobblemonCdnDownloader indisponível neste build", noCdn);
            listener.onError("Downloader do modpack indisponível neste build.");
        }
    }

    /**
     * Instala o módulo {@code cobblemon_modpack} pela Play (SplitInstallManager)
     * e, ao concluir, deploya o modpack pra GAME_HOME.
     */
    private static final int REQ_CODE_CONFIRM_MODPACK = 7321;
    private static volatile boolean sDownloadingFeature = false; // evita double-click no JOGAR

    private static void splitInstallAndDeploy(final Activity activity, final ModpackListener listener) {
        final Context appCtx = activity.getApplicationContext();
        final SplitInstallManager mgr = SplitInstallManagerFactory.create(appCtx);

        // Já instalado → deploy inline (sem download).
        try {
            // Already installed: the deploy runs inline on the caller's thread. If anything here
            // throws, including the deploy, the flow falls through to a fresh install request.
            if (mgr.getInstalledModules().contains(ASSET_PACK_NAME)) {
                listener.onProgress(0, "Instalando o modpack");
                deployModpackIfNeeded(appCtx);
                ensureExtraMods(appCtx);
                listener.onReady();
                return;
            }
        } catch (Throwable ignored) {}

        if (sDownloadingFeature) {
            listener.onError("Download já em andamento. Aguarde a barra de progresso terminar.");
            return;
        }
        // Every terminal path below, whether installed, failed, canceled or startInstall failure,
        // clears this flag again.
        sDownloadingFeature = true;
        listener.onProgress(0, "Iniciando download do modpack");

        // A shared single-element array lets both the state listener and the failure listener see
        // one flag. It makes sure only the first terminal event reports to the listener and
        // unregisters.
        final boolean[] finished = {false};
        final SplitInstallStateUpdatedListener stateListener = new SplitInstallStateUpdatedListener() {
            @Override
            public void onStateUpdate(SplitInstallSessionState state) {
                switch (state.status()) {
                    case SplitInstallSessionStatus.PENDING:
                        listener.onProgress(0, "Aguardando a Play iniciar");
                        break;
                    case SplitInstallSessionStatus.DOWNLOADING: {
                        long total = state.totalBytesToDownload();
                        long got = state.bytesDownloaded();
                        // Long math avoids overflow. Example: 30 MB of 120 MB gives 25. An unknown
                        // total of 0 shows 0.
                        int pct = total > 0 ? (int) (got * 100 / total) : 0;
                        listener.onProgress(pct, "Baixando o modpack ("
                                + fmtMB(got) + "/" + fmtMB(total) + ")");
                        break;
                    }
                    case SplitInstallSessionStatus.DOWNLOADED:
                    case SplitInstallSessionStatus.INSTALLING:
                        listener.onProgress(100, "Instalando o modpack");
                        break;
                    case SplitInstallSessionStatus.INSTALLED:
                        // onReady só depois do deploy do modpack.
                        if (finished[0]) break;
                        finished[0] = true;
                        // Unregistered before the deploy starts, so later state updates can't
                        // start a second deploy.
                        try { mgr.unregisterListener(this); } catch (Throwable ignored) {}
                        sDownloadingFeature = false;
                        // O deploy copia muitos arquivos → thread de fundo.
                        new Thread(new Runnable() {
                            @Override public void run() {
                                try {
                                    listener.onProgress(100, "Preparando os arquivos");
                                    deployModpackIfNeeded(appCtx);
                                    ensureExtraMods(appCtx);
                                    listener.onReady();
                                } catch (Throwable t) {
                                    Log.e(TAG, "Deploy pós-SplitInstall falhou", t);
                                    listener.onError("Falha ao instalar o modpack: " + t.getMessage());
                                }
                            }
                        }, "CobblemonModpackDeploy").start();
                        break;
                    case SplitInstallSessionStatus.FAILED:
                        if (finished[0]) break;
                        finished[0] = true;
                        try { mgr.unregisterListener(this); } catch (Throwable ignored) {}
                        sDownloadingFeature = false;
                        listener.onError("Download do modpack falhou (cód " + state.errorCode()
                                + "). Verifique a internet e toque em JOGAR de novo.");
                        break;
                    case SplitInstallSessionStatus.CANCELED:
                        if (finished[0]) break;
                        finished[0] = true;
                        try { mgr.unregisterListener(this); } catch (Throwable ignored) {}
                        sDownloadingFeature = false;
                        listener.onError("Download do modpack cancelado. Toque em JOGAR pra tentar de novo.");
                        break;
                    case SplitInstallSessionStatus.REQUIRES_USER_CONFIRMATION:
                        // A Play pede que o jogador confirme o download.
                        try {
                            // Needs the Activity to show the dialog. Its result comes back with
                            // request code 7321.
                            mgr.startConfirmationDialogForResult(state, activity, REQ_CODE_CONFIRM_MODPACK);
                        } catch (Throwable t) {
                            Log.e(TAG, "startConfirmationDialog falhou", t);
                        }
                        listener.onProgress(0, "Confirme o download na janela da Play");
                        break;
                    default:
                        break;
                }
            }
        };
        mgr.registerListener(stateListener);

        mgr.startInstall(SplitInstallRequest.newBuilder().addModule(ASSET_PACK_NAME).build())
                .addOnFailureListener(e -> {
                    if (finished[0]) return;
                    finished[0] = true;
                    try { mgr.unregisterListener(stateListener); } catch (Throwable ignored) {}
                    sDownloadingFeature = false;
                    Log.e(TAG, "startInstall do modpack falhou", e);
                    listener.onError("Não consegui baixar o modpack pela Play. "
                            + "Verifique a conexão e tente de novo. (" + e.getMessage() + ")");
                });
    }

    private static String fmtMB(long bytes) {
        // Integer division truncates: 512000 bytes gives "500 KB", and 1.5 MiB gives "1 MB". The
        // max clamps negative sizes to 0 KB.
        if (bytes < 1024L * 1024L) return Math.max(0L, bytes / 1024L) + " KB";
        return (bytes / (1024L * 1024L)) + " MB";
    }
}
