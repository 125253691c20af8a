/*
 * Shows a full-width chat input dialog at the top of the screen, with global and local tabs, and
 * passes the typed text to GameChat.sendChat. A one-element boolean array holds the selected tab
 * so the click lambdas can change it, and applyTabs restyles both tabs and the input hint from
 * that value. MainActivity.appDialogActive is set true before the dialog shows, and the dismiss
 * listener clears it on every way the dialog closes.
 */
package net.telvira.pojavlaunch.cobblemon.ingame;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import net.telvira.pojavlaunch.MainActivity;
import net.telvira.pojavlaunch.R;

/** Diálogo de chat para o modo in-game. */
public final class ChatDialog {

    /** Prefixo do chat global do Cobblemon. */
    private static final String GLOBAL_PREFIX = "/g ";

    private ChatDialog() {}

    public static void show(Context context) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_cobblemon_chat, null);
        dialog.setContentView(v);

        final EditText input = v.findViewById(R.id.chat_input);
        final TextView btnGlobal = v.findViewById(R.id.chat_global);
        final TextView btnLocal = v.findViewById(R.id.chat_local);
        View sendBtn = v.findViewById(R.id.chat_send);
        View closeBtn = v.findViewById(R.id.chat_close);

        // This is a one-element array because lambdas can only capture effectively final locals.
        // It starts on the global tab.
        final boolean[] isGlobal = {true};
        Runnable applyTabs = () -> {
            style(btnGlobal, isGlobal[0]);
            style(btnLocal, !isGlobal[0]);
            input.setHint(isGlobal[0]
                ? "Mensagem pro chat global…"
                : "Mensagem local (em volta)…");
        };
        if (btnGlobal != null) btnGlobal.setOnClickListener(x -> { isGlobal[0] = true; applyTabs.run(); });
        if (btnLocal != null) btnLocal.setOnClickListener(x -> { isGlobal[0] = false; applyTabs.run(); });
        // Runs once up front so the tab styling and hint match the default global tab before any
        // click.
        applyTabs.run();

        Runnable send = () -> {
            // Example: on the global tab "hello" goes out as "/g hello" and "/pc" goes unchanged;
            // on the local tab the text is sent as typed.
            String text = input.getText().toString().trim();
            // Empty or whitespace-only input only closes the dialog and sends nothing.
            if (text.isEmpty()) { dialog.dismiss(); return; }
            // Aba global ativa = envia com /g automaticamente (se já não começar com /).
            String msg = (!text.startsWith("/") && isGlobal[0]) ? GLOBAL_PREFIX + text : text;
            dialog.dismiss();
            GameChat.sendChat(msg);
        };

        // Send, Go and Done keyboard actions all send. Returning true consumes the event, and
        // other actions fall through to default handling.
        input.setOnEditorActionListener((tv, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_GO
                || actionId == EditorInfo.IME_ACTION_DONE) {
                send.run();
                return true;
            }
            return false;
        });
        // findViewById returns null when the id is missing from the inflated layout, so absent
        // buttons are skipped.
        if (sendBtn != null) sendBtn.setOnClickListener(x -> send.run());
        if (closeBtn != null) closeBtn.setOnClickListener(x -> dialog.dismiss());

        Window w = dialog.getWindow();
        if (w != null) {
            // The transparent background leaves only the layout visible. SOFT_INPUT_STATE_VISIBLE
            // opens the keyboard, and ADJUST_RESIZE shrinks the window to fit above it.
            w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            w.setGravity(Gravity.TOP);
            w.setBackgroundDrawableResource(android.R.color.transparent);
            w.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                | android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        MainActivity.appDialogActive = true;
        dialog.setOnDismissListener(d -> MainActivity.appDialogActive = false);
        dialog.show();
        // Focus is requested after show so the keyboard targets the input field.
        input.requestFocus();
    }

    /**
     * The active tab gets the accent background and white text, the inactive one the chip
     * background and grey-blue text. A null tab is ignored.
     */
    private static void style(TextView tab, boolean active) {
        if (tab == null) return;
        tab.setBackgroundResource(active
            ? R.drawable.bg_cobblemon_btn_accent : R.drawable.bg_cobblemon_chip);
        tab.setTextColor(active ? 0xFFFFFFFF : 0xFFB9C6D6);
    }
}
