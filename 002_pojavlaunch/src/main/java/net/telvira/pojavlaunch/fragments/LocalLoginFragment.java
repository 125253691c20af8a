/*
 * Shows a nick-or-email and password sign-in form, or, when LoginState already reports a current
 * nick, a logged-in panel in place of that form. onViewCreated wires each button to navigation
 * through Tools.swapFragment, to openUrl, or to doServerLogin, and then paints the skewed button
 * backgrounds. doServerLogin sends the credentials through AuthApiClient and gets an asynchronous
 * callback. That callback moves onto the UI thread with runOnUiThread, stores the returned name
 * and token in AuthStore and the token file, posts the nick to ExtraCore and returns to the main
 * menu. The mBlocked flag is the shared state that stops a second tap from starting an overlapping
 * request.
 */
package net.telvira.pojavlaunch.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;

import net.telvira.pojavlaunch.R;
import net.telvira.pojavlaunch.Tools;
import net.telvira.pojavlaunch.cobblemon.CobblemonInsets;
import net.telvira.pojavlaunch.cobblemon.SkewBackground;
import net.telvira.pojavlaunch.cobblemon.login.AuthApiClient;
import net.telvira.pojavlaunch.cobblemon.login.AuthStore;
import net.telvira.pojavlaunch.cobblemon.login.LoginState;
import net.telvira.pojavlaunch.cobblemon.login.PasswordToggle;
import net.telvira.pojavlaunch.cobblemon.login.TokenFileUtils;
import net.telvira.pojavlaunch.extra.ExtraCore;

import org.json.JSONObject;

/**
 * Tela de login com nick + senha na API do servidor.
 */
public class LocalLoginFragment extends Fragment {
    public static final String TAG = "LOCAL_LOGIN_FRAGMENT";

    /**
     * doServerLogin reads both inputs, so it must only run after onViewCreated has assigned them.
     * The click listener that is set there guarantees this.
     */
    private EditText mUser;
    private EditText mPassword;
    /**
     * Set when a request starts and cleared only inside the UI-thread callbacks. While it is true,
     * doServerLogin returns at once, so repeated taps send a single request.
     */
    private boolean mBlocked = false;

    public LocalLoginFragment() {
        super(R.layout.fragment_local_login);
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        CobblemonInsets.apply(root, root.findViewById(R.id.warriors_back_button),
                root.findViewById(R.id.login_form_content));

        View back = root.findViewById(R.id.warriors_back_button);
        // Arguments are optional. With none, or without a true "onboarding" flag, the back button
        // stays visible and leads to the main menu.
        boolean onboarding = getArguments() != null && getArguments().getBoolean("onboarding", false);
        if (back != null) {
            if (onboarding) {
                back.setVisibility(View.GONE); // no fluxo de primeiro uso, o voltar fica escondido
            } else {
                back.setOnClickListener(v -> Tools.swapFragment(requireActivity(),
                        MainMenuFragment.class, MainMenuFragment.TAG, null));
            }
        }

        // "Já estou logado": se já existe uma sessão, mostra o "você está logado" e pula o formulário.
        View loggedView = root.findViewById(R.id.warriors_logged_view);
        View formScroll = root.findViewById(R.id.warriors_form_scroll);
        TextView loggedName = root.findViewById(R.id.warriors_logged_name);
        View loggedContinue = root.findViewById(R.id.warriors_logged_continue);
        View loggedLogout = root.findViewById(R.id.warriors_logged_logout);
        // A non-null nick means a session exists. The logged-in panel replaces the form only when
        // that panel view is also present in the layout; otherwise the form remains.
        String existingNick = LoginState.currentNick(requireContext());
        if (existingNick != null && loggedView != null) {
            loggedView.setVisibility(View.VISIBLE);
            if (formScroll != null) formScroll.setVisibility(View.GONE);
            if (loggedName != null) loggedName.setText(existingNick);
            TextView loggedProvider = root.findViewById(R.id.warriors_logged_provider);
            if (loggedProvider != null) {
                // The provider line tells a Microsoft session apart from a server-account session,
                // using the stored login type.
                loggedProvider.setText(LoginState.isMicrosoft(requireContext())
                        ? "CONECTADO VIA MICROSOFT" : "VOCÊ ESTÁ CONECTADO");
            }
            if (loggedContinue != null) loggedContinue.setOnClickListener(v ->
                    Tools.swapFragment(requireActivity(), MainMenuFragment.class, MainMenuFragment.TAG, null));
            if (loggedLogout != null) loggedLogout.setOnClickListener(v -> {
                // Logout clears the session and then posts an empty value under the account key.
                // The panel is swapped back to the form in place, without rebuilding the fragment.
                LoginState.logout(requireContext());
                ExtraCore.setValue("cobblemon_account_updated", ""); // avisa que a conta mudou
                Toast.makeText(requireContext(), "Você saiu da conta.", Toast.LENGTH_SHORT).show();
                loggedView.setVisibility(View.GONE);
                if (formScroll != null) formScroll.setVisibility(View.VISIBLE);
            });
        }

        // The form fields are bound even while the logged-in panel is showing, so after logging
        // out from the panel the revealed form works.
        mUser = root.findViewById(R.id.login_edit_name);
        mPassword = root.findViewById(R.id.login_edit_password);
        PasswordToggle.attach(mPassword, root.findViewById(R.id.login_password_toggle));

        View doLogin = root.findViewById(R.id.login_button_login);
        if (doLogin != null) doLogin.setOnClickListener(v -> doServerLogin());

        View microsoft = root.findViewById(R.id.login_button_microsoft);
        if (microsoft != null) microsoft.setOnClickListener(v -> Tools.swapFragment(requireActivity(),
                MicrosoftLoginFragment.class, "MICROSOFT_LOGIN_FRAGMENT", null));

        View register = root.findViewById(R.id.login_button_register);
        if (register != null) register.setOnClickListener(v -> Tools.swapFragment(requireActivity(),
                LocalRegisterFragment.class, LocalRegisterFragment.TAG, null));

        View recovery = root.findViewById(R.id.text_recovery);
        if (recovery != null) recovery.setOnClickListener(v -> Toast.makeText(requireContext(),
                "Recuperação de senha em breve!", Toast.LENGTH_SHORT).show());

        // Chips inferiores — links do Discord
        View tutorial = root.findViewById(R.id.login_button_tutorial);
        if (tutorial != null) tutorial.setOnClickListener(v -> openUrl("https://discord.example/channels/tutorial"));

        View support = root.findViewById(R.id.login_button_support);
        if (support != null) support.setOnClickListener(v -> openUrl("https://discord.example/channels/support"));

        // "Deletar dados do jogo" — leva à tela de exclusão da conta
        View.OnClickListener openDelete = v -> Tools.swapFragment(requireActivity(),
                CobblemonDeleteAccountFragment.class, CobblemonDeleteAccountFragment.TAG, null);
        // One listener is shared by the form's delete link and the logged-in panel's delete link,
        // so both open the same screen.
        View delete = root.findViewById(R.id.login_text_delete);
        if (delete != null) delete.setOnClickListener(openDelete);
        View loggedDelete = root.findViewById(R.id.login_logged_delete);
        if (loggedDelete != null) loggedDelete.setOnClickListener(openDelete);

        // Fundos em paralelogramo dos botões
        float density = getResources().getDisplayMetrics().density;
        // density is the display's dp-to-pixel scale, for example 3.0 on a 480 dpi screen. Solid
        // shapes go to the primary actions (login, continue), outlines to secondary ones, and a
        // chip to the back button.
        SkewBackground.apply(tutorial, SkewBackground.outline(density));
        SkewBackground.apply(support, SkewBackground.outline(density));
        SkewBackground.apply(doLogin, SkewBackground.solid(density));
        SkewBackground.apply(microsoft, SkewBackground.outline(density));
        SkewBackground.apply(register, SkewBackground.outline(density));
        SkewBackground.apply(back, SkewBackground.chip(density));
        SkewBackground.apply(loggedContinue, SkewBackground.solid(density));
        SkewBackground.apply(loggedLogout, SkewBackground.outline(density));
    }

    /** Abre um link; avisa se não conseguir abrir. */
    private void openUrl(String url) {
        // Null or empty links return silently. Any failure to start a viewer, such as no installed
        // app handling the link, is caught and shown as a toast instead of crashing.
        if (url == null || url.isEmpty()) return;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Throwable t) {
            Toast.makeText(requireContext(), "Não consegui abrir o link.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Validates the form, locks further taps, and sends a login request; it takes no further
     * action until one of the callbacks below runs.
     */
    private void doServerLogin() {
        if (mBlocked) return;
        String base = "https://api.example/";
        if (base.isEmpty()) {
            Toast.makeText(requireContext(),
                    "Login do servidor ainda não configurado. Use o Microsoft por enquanto.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        // The identifier is trimmed but the password is not, so spaces in a password are sent
        // exactly as typed.
        String userOrEmail = mUser.getText().toString().trim();
        String pass = mPassword.getText().toString();
        if (userOrEmail.isEmpty() || pass.isEmpty()) {
            Toast.makeText(requireContext(), "Preencha nick/email e senha.", Toast.LENGTH_SHORT).show();
            return;
        }
        // Blocking starts only after validation passes, so an empty-field toast never leaves the
        // button locked.
        mBlocked = true;
        Toast.makeText(requireContext(), "Logando…", Toast.LENGTH_SHORT).show();

        AuthApiClient client = new AuthApiClient(base);
        // Any '@' marks the input as an email. "player@host" goes in the email slot with a null
        // name, while "player" goes in the name slot with a null email.
        boolean isEmail = userOrEmail.contains("@");
        client.loginAsync(
                isEmail ? null : userOrEmail,
                isEmail ? userOrEmail : null,
                pass,
                new AuthApiClient.ApiCallback<JsonObject>() {
                    @Override
                    public void onSuccess(AuthApiClient.ApiResult<JsonObject> result) {
                        // This first isAdded check avoids requireActivity throwing when the
                        // fragment has already left its activity. The check is repeated on the UI
                        // thread because the fragment may detach between posting and running.
                        if (!isAdded()) return;
                        requireActivity().runOnUiThread(() -> {
                            // The flag is reset before the second isAdded check, on the UI thread
                            // where clicks are also handled.
                            mBlocked = false;
                            if (!isAdded()) return;
                            if (result.success) {
                                // Extrai nome e token do JSON de resposta
                                String serverNick = userOrEmail;
                                // The typed identifier is the fallback nick. A body that is not a
                                // JSON object, or that lacks "name" or "token", leaves the
                                // fallback and a null token in place instead of failing the login.
                                String serverToken = null;
                                try {
                                    JSONObject data = new JSONObject(result.rawBody);
                                    if (data.has("name")) serverNick = data.getString("name");
                                    if (data.has("token")) serverToken = data.getString("token");
                                } catch (Exception ignored) {}

                                // Grava os dados da conta (AuthStore.set)
                                if (isEmail) AuthStore.set(requireContext(), "email", userOrEmail);
                                // The email entry is written only when an email was typed. A nick
                                // login leaves that entry unwritten.
                                AuthStore.set(requireContext(), "name", serverNick);
                                AuthStore.set(requireContext(), "password", pass);
                                // The time is stored as decimal milliseconds since the epoch.
                                AuthStore.set(requireContext(), "last", String.valueOf(System.currentTimeMillis()));

                                // Salva o token se a API retornou um
                                if (serverToken != null && !serverToken.isEmpty()) {
                                    AuthStore.set(requireContext(), "token", serverToken);
                                    TokenFileUtils.saveToken(serverToken);
                                }

                                Toast.makeText(requireContext(), "Login feito com sucesso!", Toast.LENGTH_LONG).show();

                                // The nick is posted under the login key, paired with an empty
                                // second string, for whatever listens on that key.
                                ExtraCore.setValue("mojang_login_todo", new String[]{serverNick, ""});

                                Tools.backToMainMenu(requireActivity());
                            } else {
                                // A reply with success false still arrives here rather than in
                                // onError, so its cleaned server message is shown with a prefix.
                                Toast.makeText(requireContext(),
                                        "Falha: " + AuthApiClient.cleanServerMessage(result.message), Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    @Override
                    public void onError(Exception error, AuthApiClient.ApiResult<JsonObject> result) {
                        // The try wraps the whole handler, so an exception thrown while reaching
                        // the activity is swallowed instead of escaping the callback.
                        try {
                            if (!isAdded()) return;
                            requireActivity().runOnUiThread(() -> {
                                mBlocked = false;
                                if (!isAdded()) return;
                                // The cleaned server message is preferred. Without a result or
                                // message, as when the connection itself failed, a generic retry
                                // hint is shown.
                                String msg = (result != null && result.message != null)
                                        ? AuthApiClient.cleanServerMessage(result.message)
                                        : "Erro de conexão. Tente de novo.";
                                Toast.makeText(requireContext(), msg, Toast.LENGTH_LONG).show();
                            });
                        } catch (Exception ignored) {}
                    }
                });
    }
}
