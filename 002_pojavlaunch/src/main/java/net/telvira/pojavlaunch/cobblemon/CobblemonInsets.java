/*
 * Installs a window-insets listener on a root view that adds the system-bar top inset to one
 * view's top padding and the bottom inset to another view's bottom padding, then requests an inset
 * pass so the padding applies right away.
 */
package net.telvira.pojavlaunch.cobblemon;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Edge-to-edge: mantém a UI dentro da área segura (barras de sistema) aplicando
 * o inset de TOPO e o inset de BASE em views separadas.
 * Pra cada "raiz" de tela passamos o view do topo e o da ação fixa (baixo).
 */
public final class CobblemonInsets {

    private CobblemonInsets() { }

    /**
     * @param root      raiz da tela (recebe os insets)
     * @param topPadded view cujo padding-top acompanha a barra de status (AppBar/header), ou null
     * @param botPadded view cujo padding-bottom acompanha a barra de navegação (botão fixo), ou null
     */
    public static void apply(View root, View topPadded, View botPadded) {
        if (root == null) return;
        // Base paddings are captured once here, so each inset pass sets base plus inset instead of
        // adding to an already padded value: base 16 with a 24 px status bar gives 40, and a later
        // pass with 0 returns it to 16.
        final int topBase = (topPadded != null) ? topPadded.getPaddingTop() : 0;
        final int botBase = (botPadded != null) ? botPadded.getPaddingBottom() : 0;

        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            if (topPadded != null) {
                topPadded.setPadding(topPadded.getPaddingLeft(), topBase + bars.top,
                        topPadded.getPaddingRight(), topPadded.getPaddingBottom());
            }
            if (botPadded != null) {
                botPadded.setPadding(botPadded.getPaddingLeft(), botPadded.getPaddingTop(),
                        botPadded.getPaddingRight(), botBase + bars.bottom);
            }
            // The insets are returned unconsumed, so child views still receive them.
            return insets;
        });
        ViewCompat.requestApplyInsets(root);
    }
}
