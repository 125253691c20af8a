/*
 * Shows a top-anchored command dialog whose suggestion list is rebuilt from
 * CommandSuggestionLoader.filter on every text change. Tapping a suggestion that has placeholder
 * args fills the input with its fixed part for editing. A suggestion without args, the execute
 * button or an editor action goes through fire, which dismisses the dialog and hands the text to
 * GameChat.sendCommand. MainActivity.appDialogActive is set true before showing and cleared by the
 * dismiss listener.
 */
package net.telvira.pojavlaunch.cobblemon.ingame;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import net.telvira.pojavlaunch.MainActivity;
import net.telvira.pojavlaunch.R;

/** Diálogo de comando. Com auto-sugestão do catálogo. */
public final class CommandDialog {

    /**
     * Caps how many suggestion rows are inflated on each keystroke.
     */
    private static final int MAX_SUGGESTIONS = 8;

    private CommandDialog() {}

    public static void show(Context context) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_cobblemon_command, null);
        dialog.setContentView(v);

        final EditText input = v.findViewById(R.id.cmd_input);
        final LinearLayout sugBox = v.findViewById(R.id.cmd_suggestions);
        View execBtn = v.findViewById(R.id.cmd_execute);
        View closeBtn = v.findViewById(R.id.cmd_close);

        final LayoutInflater inflater = LayoutInflater.from(context);
        // Clears and re-inflates every row on each call. filter strips leading slashes and matches
        // substrings case-insensitively, so an empty query lists the first eight catalog entries.
        final Runnable refresh = () -> {
            String q = input.getText().toString();
            sugBox.removeAllViews();
            List<CommandSuggestion> list = CommandSuggestionLoader.filter(context, q, MAX_SUGGESTIONS);
            for (CommandSuggestion s : list) {
                TextView tv = (TextView) inflater.inflate(R.layout.item_cobblemon_suggestion, sugBox, false);
                // Catalog commands are stored without the slash, so it is added only for display.
                tv.setText("/" + s.command);
                tv.setOnClickListener(x -> {
                    // Comando com argumento <...>: completa no input pra jogador editar.
                    // Sem args: executa direto.
                    if (s.hasArgs()) {
                        // Example: "pc <id>" has base "pc", so the input becomes "pc " with the
                        // cursor at the end. That setText also triggers onTextChanged, which
                        // refreshes the list for the new text.
                        input.setText(s.base() + " ");
                        input.setSelection(input.getText().length());
                    } else {
                        // The raw command is passed as stored; sendCommand adds exactly one
                        // leading slash.
                        fire(dialog, s.command);
                    }
                });
                sugBox.addView(tv);
            }
        };

        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence c, int a, int b, int cnt) {}
            // Only this callback refreshes. It runs for programmatic setText as well as typing.
            @Override public void onTextChanged(CharSequence c, int a, int b, int cnt) { refresh.run(); }
            @Override public void afterTextChanged(Editable s) {}
        });
        input.setOnEditorActionListener((tv, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE
                || actionId == EditorInfo.IME_ACTION_SEND) {
                // Typed text may or may not start with "/"; sendCommand strips any leading slashes
                // and adds one back.
                fire(dialog, input.getText().toString());
                return true;
            }
            return false;
        });
        if (execBtn != null) execBtn.setOnClickListener(x -> fire(dialog, input.getText().toString()));
        if (closeBtn != null) closeBtn.setOnClickListener(x -> dialog.dismiss());

        Window w = dialog.getWindow();
        if (w != null) {
            w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            w.setGravity(Gravity.TOP);
            w.setBackgroundDrawableResource(android.R.color.transparent);
            w.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                | android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        MainActivity.appDialogActive = true;
        dialog.setOnDismissListener(d -> MainActivity.appDialogActive = false);
        // Populates the list before the dialog appears, so the first catalog entries show with an
        // empty query.
        refresh.run();
        dialog.show();
        input.requestFocus();
    }

    private static void fire(Dialog dialog, String command) {
        // A null or blank command only closes the dialog. Otherwise the dialog is dismissed first,
        // then the command is injected.
        if (command == null || command.trim().isEmpty()) { dialog.dismiss(); return; }
        dialog.dismiss();
        GameChat.sendCommand(command);
    }
}
