/*
 * Holds the launcher's fixed settings as constants, plus pickRenderer, which chooses a renderer id
 * from the device's OpenGL ES version.
 */
package net.telvira.pojavlaunch.cobblemon;

import net.telvira.pojavlaunch.utils.GLInfoUtils;

/**
 * Config central do launcher Cobblemon Central.
 */
public final class CobblemonConfig {

    private CobblemonConfig() { }

    // ===== Identidade do launcher =====
    public static final String LAUNCHER_VERSION = "1.3.8";
    public static final String MC_VERSION = "1.21.1";
    public static final String FABRIC_LOADER_VERSION = "0.19.2";
    /**
     * Composed at class load as "fabric-loader-0.19.2-1.21.1"; the profile URL below is built from
     * the same two versions, so changing either constant updates both.
     */
    public static final String FABRIC_VERSION_ID = "fabric-loader-" + FABRIC_LOADER_VERSION + "-" + MC_VERSION;
    public static final String FABRIC_PROFILE_JSON_URL =
            "https://meta.fabricmc.net/v2/versions/loader/" + MC_VERSION + "/" + FABRIC_LOADER_VERSION + "/profile/json";
    public static final String PROFILE_NAME = "Rede Cobblemon";
    // Argumentos JVM padrão do perfil.
    public static final String DEFAULT_JVM_ARGS =
            "-XX:+UseG1GC -XX:MaxGCPauseMillis=50 -XX:+UseStringDeduplication "
                    + "-XX:+ParallelRefProcEnabled -XX:+DisableExplicitGC -XX:ParallelGCThreads=2 "
                    + "-XX:ConcGCThreads=1 -XX:-UsePerfData";
    /**
     * Both renderer constants hold the same id, so the Adreno and default cases resolve to the
     * same renderer.
     */
    public static final String RENDERER_ADRENO = "opengles_mobileglues";
    public static final String RENDERER_DEFAULT = "opengles_mobileglues";

    // Escolhe o renderer conforme o GLES disponível.
    public static String pickRenderer() {
        // Only a reported major version below 3 selects "opengles2"; any failure while reading GL
        // info falls through to the shared default.
        try {
            GLInfoUtils.GLInfo gl = GLInfoUtils.getGlInfo();
            // Sem OpenGL ES 3, opengles2 é o máximo.
            if (gl.glesMajorVersion < 3) return "opengles2";
            // Adreno e demais GPUs usam o mesmo renderer.
        } catch (Throwable ignored) { }
        return RENDERER_ADRENO; // mesmo valor do default, também sem info de GL
    }

    public static final String SERVER_NAME = "Cobblemon Central";
    public static final String SERVER_ADDRESS = "";

    // ===== Backend =====
    public static final String AUTH_API_URL = "https://api.launcher.example/";

    // ===== Suporte / Jurídico =====
    public static final String DELETE_ACCOUNT_EMAIL   = "contato@launcher.example";
    public static final String PRIVACY_POLICY_URL    = "https://launcher.example/app-privacy-policy.html";
    public static final String SUPPORT_URL           = "https://discord.com/channels/000000000000000000/000000000000000001";
    public static final String TUTORIAL_URL          = "https://discord.com/channels/000000000000000000/000000000000000002";

    // Versão aceita dos Termos & Privacidade. Mudar o valor faz todo mundo
    // aceitar de novo.
    public static final String TERMS_VERSION = "1";
}
