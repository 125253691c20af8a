/*
 * Builds a data-deletion request from the nickname field, the e-mail field and the chosen deletion
 * type, and keeps a preview text view in sync with them. The user can copy the request to the
 * clipboard or hand it to an e-mail app. onViewCreated binds the views to fields, prefills them
 * from AuthStore and attaches listeners. Every text or radio change calls rebuild, which re-runs
 * buildMessage, and the copy and send actions call buildMessage again, so all three outputs share
 * one format. The helper methods read the bound fields, so they are meant to run only after
 * onViewCreated.
 */
package net.telvira.pojavlaunch.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import net.telvira.pojavlaunch.R;
import net.telvira.pojavlaunch.cobblemon.CobblemonInsets;
import net.telvira.pojavlaunch.cobblemon.SkewBackground;
import net.telvira.pojavlaunch.cobblemon.login.AuthStore;

/**
 * Tela para pedido de exclusão de conta/dados: monta a mensagem do pedido a partir
 * do nick, do e-mail e do tipo de exclusão, e permite copiá-la ou enviá-la por
 * e-mail (mailto:).
 */
public class CobblemonDeleteAccountFragment extends Fragment {
    public static final String TAG = "COBBLEMON_DELETE";

    /**
     * Used as the mailto recipient and repeated in the fallback toast when no app can take the
     * intent.
     */
    private static final String SUPPORT_EMAIL = "contato@suporte.example";

    /**
     * Bound in onViewCreated; any of these can be null if the layout lacks the id, so every use
     * checks for null.
     */
    private EditText mNick;
    private EditText mEmail;
    private RadioGroup mType;
    private TextView mMsg;

    public CobblemonDeleteAccountFragment() {
        super(R.layout.fragment_cobblemon_delete_account);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Screen density, passed to each SkewBackground factory below.
        float density = getResources().getDisplayMetrics().density;

        CobblemonInsets.apply(view,
                view.findViewById(R.id.cobblemon_delete_topbar),
                view.findViewById(R.id.cobblemon_delete_scroll));

        View back = view.findViewById(R.id.cobblemon_delete_back);
        SkewBackground.apply(back, SkewBackground.cancel(density));
        if (back != null) {
            // Delegates to the activity's back handling, so this button behaves like the system
            // back key.
            back.setOnClickListener(v -> requireActivity().onBackPressed());
        }

        mNick = view.findViewById(R.id.cobblemon_delete_nick);
        mEmail = view.findViewById(R.id.cobblemon_delete_email);
        mType = view.findViewById(R.id.cobblemon_delete_type);
        mMsg = view.findViewById(R.id.cobblemon_delete_msg);

        // Pré-preenche do login local.
        String savedName = AuthStore.get(requireContext(), "name");
        String savedEmail = AuthStore.get(requireContext(), "email");
        // Only non-empty stored values are copied in. These setText calls run before the watchers
        // are attached, so they do not trigger rebuild; the explicit call at the end covers them.
        if (savedName != null && !savedName.isEmpty() && mNick != null) mNick.setText(savedName);
        if (savedEmail != null && !savedEmail.isEmpty() && mEmail != null) mEmail.setText(savedEmail);

        // One watcher is shared by both fields, and only onTextChanged acts, so the preview is
        // regenerated on each keystroke.
        TextWatcher rebuild = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { rebuild(); }
            @Override public void afterTextChanged(Editable s) {}
        };
        if (mNick != null) mNick.addTextChangedListener(rebuild);
        if (mEmail != null) mEmail.addTextChangedListener(rebuild);
        // Switching the deletion type swaps the intro sentence in the preview.
        if (mType != null) mType.setOnCheckedChangeListener((g, id) -> rebuild());

        View copy = view.findViewById(R.id.cobblemon_delete_copy);
        SkewBackground.apply(copy, SkewBackground.outline(density));
        if (copy != null) {
            copy.setOnClickListener(v -> {
                ClipboardManager cm = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
                // The clipboard text is rebuilt at click time, so it matches the current field
                // contents. "pedido" is the clip's label, not part of the copied text.
                if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("pedido", buildMessage()));
                Toast.makeText(requireContext(), "Mensagem copiada!", Toast.LENGTH_SHORT).show();
            });
        }

        View send = view.findViewById(R.id.cobblemon_delete_send);
        SkewBackground.apply(send, SkewBackground.solid(density));
        if (send != null) {
            send.setOnClickListener(v -> sendEmail());
        }

        // Gives the preview its initial text, because the prefill above happened before any
        // listener existed.
        rebuild();
    }

    /**
     * True only when the full-deletion button is checked; no selection or a missing RadioGroup
     * falls back to the sensitive-data-only wording.
     */
    private boolean isFull() {
        return mType != null && mType.getCheckedRadioButtonId() == R.id.cobblemon_delete_full;
    }

    private String buildMessage() {
        // Empty fields become bracketed placeholders, so the message is always complete; for
        // example, a blank nick with a typed e-mail yields "Nick: [seu nick]" followed by the
        // typed address.
        String nick = (mNick != null && mNick.getText().length() > 0) ? mNick.getText().toString() : "[seu nick]";
        String email = (mEmail != null && mEmail.getText().length() > 0) ? mEmail.getText().toString() : "[e-mail da conta]";
        String intro = isFull()
                ? "Olá, gostaria de EXCLUIR COMPLETAMENTE minha conta e todos os dados associados no Cobblemon Central."
                : "Olá, gostaria de excluir os dados sensíveis (e-mail e senha) da minha conta no Cobblemon Central.";
        // The message ends with an open "Informações adicionais: " line for the user to complete
        // after copying or in the mail app.
        return intro + "\n\nNick: " + nick + "\nE-mail da conta: " + email + "\nInformações adicionais: ";
    }

    private void rebuild() {
        if (mMsg != null) mMsg.setText(buildMessage());
    }

    private void sendEmail() {
        try {
            // ACTION_SENDTO with a mailto: URI limits the candidates to apps that handle mailto,
            // while the subject and body travel as extras.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + SUPPORT_EMAIL));
            intent.putExtra(Intent.EXTRA_SUBJECT, "Pedido de exclusão de dados — Cobblemon Central");
            intent.putExtra(Intent.EXTRA_TEXT, buildMessage());
            startActivity(Intent.createChooser(intent, "Enviar e-mail"));
        } catch (Throwable t) {
            Toast.makeText(requireContext(), "Nenhum app de e-mail. Escreva para " + SUPPORT_EMAIL,
                    Toast.LENGTH_LONG).show();
        }
    }
}
