/*
 * Creates an account with nick, email and password on the server API and then signs the user in
 * locally. doRegister validates the fields in order, sends the request through AuthApiClient and,
 * on the UI thread, either finishes with the token from the reply or calls fetchTokenThenFinish to
 * log in once and obtain a token. Both paths end in finishRegister. It writes the account to
 * AuthStore and the token file, posts the nick to ExtraCore and opens the main menu. mBlocked
 * stops a second submission while the registration request is pending.
 */
package net.telvira.pojavlaunch.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;

import net.telvira.pojavlaunch.R;
import net.telvira.pojavlaunch.Tools;
import net.telvira.pojavlaunch.cobblemon.CobblemonInsets;
import net.telvira.pojavlaunch.cobblemon.SkewBackground;
import net.telvira.pojavlaunch.cobblemon.login.AuthApiClient;
import net.telvira.pojavlaunch.cobblemon.login.AuthStore;
import net.telvira.pojavlaunch.cobblemon.login.PasswordToggle;
import net.telvira.pojavlaunch.cobblemon.login.TokenFileUtils;
import net.telvira.pojavlaunch.extra.ExtraCore;

import org.json.JSONObject;

/** Cadastro local (nick, email, senha) via API do servidor. */
public class LocalRegisterFragment extends Fragment {
    public static final String TAG = "LOCAL_REGISTER_FRAGMENT";

    /**
     * Assigned in onViewCreated. doRegister reads all four, so it is reached only through the
     * button wired there.
     */
    private EditText mName, mEmail, mPass, mConfirm;
    /**
     * Covers only the registration call. It is cleared when that call reports back, before any
     * follow-up login starts.
     */
    private boolean mBlocked = false;

    public LocalRegisterFragment() {
        super(R.layout.fragment_local_register);
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        CobblemonInsets.apply(root, root.findViewById(R.id.warriors_back_button),
                root.findViewById(R.id.register_form_content));

        View back = root.findViewById(R.id.warriors_back_button);
        if (back != null) back.setOnClickListener(v -> Tools.swapFragment(requireActivity(),
                MainMenuFragment.class, MainMenuFragment.TAG, null));

        View loginButton = root.findViewById(R.id.register_button_login);
        if (loginButton != null) loginButton.setOnClickListener(v -> Tools.swapFragment(
                requireActivity(), LocalLoginFragment.class, LocalLoginFragment.TAG, null));

        mName = root.findViewById(R.id.register_edit_name);
        mEmail = root.findViewById(R.id.register_edit_email);
        mPass = root.findViewById(R.id.register_edit_password);
        mConfirm = root.findViewById(R.id.register_edit_password_confirm);
        // Each password field gets its own visibility toggle, so one can be revealed while the
        // other stays hidden.
        PasswordToggle.attach(mPass, root.findViewById(R.id.register_password_toggle));
        PasswordToggle.attach(mConfirm, root.findViewById(R.id.register_password_confirm_toggle));

        View registerButton = root.findViewById(R.id.register_button_register);
        if (registerButton != null) registerButton.setOnClickListener(v -> doRegister());

        // Fundo sólido pro criar conta, chip pro voltar
        float density = getResources().getDisplayMetrics().density;
        SkewBackground.apply(registerButton, SkewBackground.solid(density));
        SkewBackground.apply(back, SkewBackground.chip(density));
    }

    private void doRegister() {
        if (mBlocked) return;
        String base = "https://api.example/";
        if (base.isEmpty()) {
            Toast.makeText(requireContext(),
                    "Registro do servidor ainda não configurado.", Toast.LENGTH_LONG).show();
            return;
        }
        // Name and email are trimmed. Both passwords are compared and sent exactly as typed.
        String name = mName.getText().toString().trim();
        String email = mEmail.getText().toString().trim();
        String pass = mPass.getText().toString();
        String confirm = mConfirm.getText().toString();

        // Checks run in this order: name, email, password match, then password rules. The first
        // non-null problem is shown and the rest are skipped, so a mismatched confirmation is
        // reported before any password-rule message.
        String problem = AuthApiClient.validateName(name);
        if (problem != null) { toast(problem); return; }
        problem = AuthApiClient.validateEmail(email);
        if (problem != null) { toast(problem); return; }
        if (!pass.equals(confirm)) { toast("As senhas não batem."); return; }
        problem = AuthApiClient.validatePassword(pass);
        if (problem != null) { toast(problem); return; }

        mBlocked = true;
        Toast.makeText(requireContext(), "Criando conta…", Toast.LENGTH_SHORT).show();
        // Both the password and its confirmation are sent, even though they were just checked to
        // be equal.
        new AuthApiClient(base).registerAsync(name, email, pass, confirm,
                new AuthApiClient.ApiCallback<JsonObject>() {
                    @Override
                    public void onSuccess(AuthApiClient.ApiResult<JsonObject> result) {
                        if (!isAdded()) return;
                        requireActivity().runOnUiThread(() -> {
                            mBlocked = false;
                            if (!isAdded()) return;
                            if (result.success) {
                                // Extrai nome e token do JSON de resposta
                                String serverNick = name;
                                // The trimmed input name is the fallback nick. The server's "name"
                                // replaces it when present, and an unparsable body keeps the
                                // fallback.
                                String serverToken = null;
                                try {
                                    JSONObject data = new JSONObject(result.rawBody);
                                    if (data.has("name")) serverNick = data.getString("name");
                                    if (data.has("token")) serverToken = data.getString("token");
                                } catch (Exception ignored) {}

                                // An empty token counts as missing and triggers the follow-up
                                // login.
                                if (serverToken != null && !serverToken.isEmpty()) {
                                    finishRegister(serverNick, email, pass, serverToken);
                                } else {
                                    // Registro OK mas API não retornou token — faz login automático
                                    fetchTokenThenFinish(base, serverNick, email, pass);
                                }
                            } else {
                                Toast.makeText(requireContext(),
                                        "Falha: " + AuthApiClient.cleanServerMessage(result.message), Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    @Override
                    public void onError(Exception error, AuthApiClient.ApiResult<JsonObject> result) {
                        try {
                            if (!isAdded()) return;
                            requireActivity().runOnUiThread(() -> {
                                mBlocked = false;
                                if (!isAdded()) return;
                                String msg = (result != null && result.message != null)
                                        ? AuthApiClient.cleanServerMessage(result.message)
                                        : "Erro de conexão. Tente de novo.";
                                Toast.makeText(requireContext(), msg, Toast.LENGTH_LONG).show();
                            });
                        } catch (Exception ignored) {}
                    }
                });
    }

    /** Registro OK mas sem token: faz login automaticamente para obter o token. */
    private void fetchTokenThenFinish(String base, String name, String email, String pass) {
        // Logs in by nick only, passing null for the email. The nick is the one the server
        // returned, or the typed name if the server returned none.
        new AuthApiClient(base).loginAsync(name, null, pass,
                new AuthApiClient.ApiCallback<JsonObject>() {
                    @Override
                    public void onSuccess(AuthApiClient.ApiResult<JsonObject> result) {
                        if (!isAdded()) return;
                        requireActivity().runOnUiThread(() -> {
                            if (!isAdded()) return;
                            String token = null;
                            // A failed result or an unparsable body both leave token null.
                            // finishRegister still runs, because the account already exists.
                            if (result != null && result.success) {
                                try {
                                    JSONObject data = new JSONObject(result.rawBody);
                                    if (data.has("token")) token = data.getString("token");
                                } catch (Exception ignored) {}
                            }
                            finishRegister(name, email, pass, token);
                        });
                    }

                    @Override
                    public void onError(Exception error, AuthApiClient.ApiResult<JsonObject> result) {
                        if (!isAdded()) return;
                        // Login automático falhou, mas a conta foi criada — segue com token nulo
                        requireActivity().runOnUiThread(() -> {
                            if (!isAdded()) return;
                            finishRegister(name, email, pass, null);
                        });
                    }
                });
    }

    /**
     * Every completion path ends here on the UI thread. The isAdded check matters because
     * requireContext and requireActivity throw once the fragment is detached. Unlike the login
     * screen, the email is always stored, since registration requires one.
     */
    private void finishRegister(String name, String email, String pass, String token) {
        if (!isAdded()) return;
        // Grava nome, email e senha (AuthStore.set)
        AuthStore.set(requireContext(), "name", name);
        AuthStore.set(requireContext(), "email", email);
        AuthStore.set(requireContext(), "password", pass);
        AuthStore.set(requireContext(), "last", String.valueOf(System.currentTimeMillis()));

        // Only a non-empty token is written to AuthStore and the token file. The toast tells the
        // user whether the session is complete or still needs an in-game login.
        if (token != null && !token.isEmpty()) {
            AuthStore.set(requireContext(), "token", token);
            TokenFileUtils.saveToken(token);
            Toast.makeText(requireContext(), "Conta criada! Você já está logado.", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(requireContext(), "Conta criada! Entre no jogo pra finalizar o login.", Toast.LENGTH_LONG).show();
        }

        // Uses the same key and value shape as the login screen: the nick with an empty second
        // string.
        ExtraCore.setValue("mojang_login_todo", new String[]{name, ""});

        // Returns to the main menu through swapFragment, while the login screen uses
        // Tools.backToMainMenu.
        Tools.swapFragment(requireActivity(), MainMenuFragment.class, MainMenuFragment.TAG, null);
    }

    /**
     * Short toast used for the validation messages in doRegister.
     */
    private void toast(String msg) {
        Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show();
    }
}
