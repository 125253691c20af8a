/*
 * Shows a full-screen loading overlay over the game activity's content frame and removes it when
 * the game looks ready. show inflates and tags the overlay, starts a four-second rotation of
 * status messages, schedules a fallback removal and starts a background thread that polls the game
 * log. Whichever of the fallback or the watcher fires first calls remove, which cancels the
 * fallback and detaches the overlay on the UI thread. The fallback handler, its runnable and the
 * watcher flag are static, so at most one fallback and one watcher exist at a time; the tag lookup
 * makes repeated show and remove calls harmless.
 */
package net.telvira.pojavlaunch.cobblemon;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;

import net.telvira.pojavlaunch.R;
import net.telvira.pojavlaunch.Tools;

/**
 * Overlay de "Carregando…" ao iniciar o jogo.
 *
 * Tela temática com MENSAGENS rotativas, removida quando o log do jogo indica que ele
 * terminou de iniciar (watcher de log) — com fallback de segurança em ~6min se o log
 * não acusar.
 */
public final class CobblemonGameLoading {

    /**
     * The overlay is found again by this tag, which is how show avoids adding a second copy and
     * remove finds what to detach.
     */
    private static final String VIEW_TAG = "cobblemon_loading";
    private static final String TAG = "CobbGameLoading";

    /** Mensagens rotativas (alternadas a cada ~4s até sumir o overlay). */
    private static final String[] MESSAGES = {
            "Carregando mods…",
            "Preparando o Cobblemon…",
            "Acordando os Pokémon…",
            "Quase lá, respira…",
            "Só mais um instante…"
    };

    /**
     * These are static so remove can cancel the pending fallback without holding the overlay; show
     * replaces them and cancelFallback clears them.
     */
    private static Handler sFallbackHandler;
    private static Runnable sFallbackRunnable;
    /**
     * Volatile because startWatcher sets it on the calling thread while the watcher thread clears
     * it in its finally block; it keeps at most one watcher running.
     */
    private static volatile boolean sWatcherRunning = false;

    private CobblemonGameLoading() { }

    /** Fallback de segurança (~6min) caso o log não acuse o jogo pronto a tempo. */
    private static final long FALLBACK_MS = 360_000L;

    /** Cancela o fallback pendente. */
    private static void cancelFallback() {
        // Both fields are nulled even when nothing was pending, so a second call does nothing.
        if (sFallbackHandler != null && sFallbackRunnable != null)
            sFallbackHandler.removeCallbacks(sFallbackRunnable);
        sFallbackHandler = null;
        sFallbackRunnable = null;
    }

    /** Mostra o overlay sobre a activity do jogo e agenda o fallback automático. */
    public static void show(Activity activity) {
        try {
            FrameLayout root = activity.findViewById(R.id.content_frame);
            if (root == null) return;
            if (root.findViewWithTag(VIEW_TAG) != null) return; // já mostrado

            LayoutInflater inflater = LayoutInflater.from(activity);
            View overlay = inflater.inflate(R.layout.view_cobblemon_game_loading, root, false);
            overlay.setTag(VIEW_TAG);
            root.addView(overlay, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            overlay.setElevation(120f); // acima da View do jogo
            overlay.bringToFront();

            View cancel = overlay.findViewById(R.id.cobblemon_loading_cancel);
            if (cancel != null) {
                // Cancelar = fecha a tela do jogo.
                cancel.setOnClickListener(v -> activity.finish());
                float d = activity.getResources().getDisplayMetrics().density;
                cancel.setBackground(SkewBackground.cancel(d));
            }

            TextView statusText = overlay.findViewById(R.id.cobblemon_loading_status);
            if (statusText != null) {
                final Handler mainHandler = new Handler(Looper.getMainLooper());
                // A one-element array holds the counter because the anonymous Runnable can only
                // capture effectively final locals.
                final int[] idx = {0};
                // The rotation stops itself once the text view leaves the window, so it ends when
                // the overlay is removed; the layout's own text shows for the first 4 s, then
                // MESSAGES[0] appears and all five cycle every 20 s.
                final Runnable rotate = new Runnable() {
                    @Override public void run() {
                        if (!statusText.isAttachedToWindow()) return;
                        statusText.setText(MESSAGES[idx[0] % MESSAGES.length]);
                        idx[0]++;
                        mainHandler.postDelayed(this, 4000L);
                    }
                };
                mainHandler.postDelayed(rotate, 4000L);
            }

            // Fallback (~6min) + watcher de log. Ambos removem o loading sozinhos.
            cancelFallback();
            sFallbackHandler = new Handler(Looper.getMainLooper());
            // The runnable captures this activity and fires after FALLBACK_MS even if the watcher
            // has already exited without removing the overlay.
            sFallbackRunnable = () -> remove(activity);
            sFallbackHandler.postDelayed(sFallbackRunnable, FALLBACK_MS);
            // If a watcher from an earlier show is still running, no new one starts and the
            // running one keeps polling its own activity.
            startWatcher(activity);
        } catch (Throwable t) {
            Log.e(TAG, "Falha ao mostrar loading", t);
        }
    }

    /**
     * Remove o overlay. Chamado: (a) quando o log indica o jogo pronto (watcher de log),
     * (b) no fallback de ~6min.
     */
    public static void remove(Activity activity) {
        if (activity == null) return;
        // The fallback is cancelled on the calling thread (the watcher or the main looper) before
        // the view work is posted, so a watcher-triggered removal also drops the pending fallback.
        cancelFallback();
        activity.runOnUiThread(() -> {
            try {
                FrameLayout root = activity.findViewById(R.id.content_frame);
                if (root == null) return;
                View ov = root.findViewWithTag(VIEW_TAG);
                if (ov != null) root.removeView(ov);
            } catch (Throwable ignored) { }
        });
    }

    /**
     * Watcher por LOG: thread leve que acompanha o latestlog.txt. Pronto = cresceu bastante
     * (>~3KB) E parou de crescer por ~7s. Mínimo de 9s pra nunca fechar antecipado.
     * Desiste após ~6min ou quando a activity termina. Só lê o arquivo.
     */
    private static void startWatcher(Activity activity) {
        if (sWatcherRunning) return;
        sWatcherRunning = true;
        Thread w = new Thread(() -> {
            try {
                final File logFile = new File(Tools.DIR_GAME_HOME, "latestlog.txt");
                final long start = System.currentTimeMillis();
                final long deadline = start + FALLBACK_MS; // teto de 6min
                long lastSize = 0L;
                long lastChange = start;
                boolean grewLots = false;
                // Example: the log passes 3000 bytes and stops growing at 20 s; once more than 7 s
                // pass without growth, the next 700 ms poll, around 27.7 s, removes the overlay.
                while (System.currentTimeMillis() < deadline) {
                    Thread.sleep(700L);
                    // It exits without removing the overlay when the activity is finishing or
                    // destroyed; the finally still clears the flag so a later show can start a
                    // watcher.
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    long now = System.currentTimeMillis();
                    // A missing log reads as size 0, which never counts as growth.
                    long size = logFile.exists() ? logFile.length() : 0L;
                    if (size > lastSize) {
                        lastChange = now;
                        lastSize = size;
                        if (size > 3000L) grewLots = true;
                    }
                    boolean stable = (now - lastChange) > 7000L;          // parou de escrever
                    boolean minTime = (now - start) > 9000L;              // mínimo de segurança
                    if (grewLots && stable && minTime) {
                        remove(activity);                                  // jogo pronto
                        return;
                    }
                }
            } catch (Throwable ignored) {
                // qualquer falha apenas encerra o watcher
            } finally {
                sWatcherRunning = false;
            }
        }, "CobbLoadWatcher");
        w.setDaemon(true);
        w.start();
    }
}
