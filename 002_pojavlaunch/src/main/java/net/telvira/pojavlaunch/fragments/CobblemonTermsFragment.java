/*
 * Shows the terms as HTML with a clickable privacy-policy link. The advance button stays disabled
 * and dimmed until the acceptance checkbox is ticked. On advance it records acceptance through
 * CobblemonOnboarding with the current time, then routes by LoginState. A logged-in user returns
 * to the main menu, and anyone else goes to LocalLoginFragment with an onboarding flag. The back
 * button delegates to the activity's back handling.
 */
package net.telvira.pojavlaunch.fragments;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import net.telvira.pojavlaunch.R;
import net.telvira.pojavlaunch.Tools;
import net.telvira.pojavlaunch.cobblemon.CobblemonInsets;
import net.telvira.pojavlaunch.cobblemon.CobblemonOnboarding;
import net.telvira.pojavlaunch.cobblemon.SkewBackground;
import net.telvira.pojavlaunch.cobblemon.login.LoginState;

/**
 * Etapa 2 do onboarding: os Termos de Uso do Cobblemon Central num texto com
 * link para a Política de Privacidade, um checkbox "li e concordo" que habilita
 * o "Avançar", e o "Voltar". Ao avançar, registra o aceite e segue para o menu
 * principal (se já logado) ou para o login local.
 */
public class CobblemonTermsFragment extends Fragment {
    public static final String TAG = "COBBLEMON_TERMS";

    /**
     * Rendered with Html.fromHtml in legacy mode, which handles the b, br, font color and a tags
     * used here. Sections are split with double br because plain newlines are collapsed in HTML.
     * Changing this text does not by itself reset any acceptance already stored by
     * CobblemonOnboarding.
     */
    private static final String TERMS_HTML =
            "<b>TERMOS DE USO — COBBLEMON CENTRAL</b><br><br>"
          + "O Cobblemon Central é uma rede de servidores de Minecraft com modos de jogo baseados no mod "
          + "Cobblemon. Ao prosseguir, criar uma conta ou entrar em nossos servidores, você declara que leu "
          + "e concorda com tudo abaixo. Estes termos são direcionados a maiores de <b>13 anos</b>; se você "
          + "for menor de 18, declara ter o consentimento e a supervisão do seu responsável legal.<br><br>"
          + "<b><font color=\"#FF7A1A\">1. Acesso e conta</font></b><br>"
          + "O acesso é feito pelo próprio app (cliente Minecraft 1.21.1). No primeiro acesso você cria uma "
          + "conta com nick e senha; um e-mail é registrado apenas para recuperação de conta. Sua conta é "
          + "identificada pelo nick — alterar o nick altera a conta. Você é responsável por manter a senha em "
          + "segredo e por toda atividade da conta. Não compartilhe nem venda contas.<br><br>"
          + "<b><font color=\"#FF7A1A\">2. Requisitos</font></b><br>"
          + "Android 8.0 ou superior, aparelho 64-bit com memória e espaço suficientes. O app baixa os "
          + "arquivos necessários no primeiro acesso.<br><br>"
          + "<b><font color=\"#FF7A1A\">3. Regras de conduta</font></b><br>"
          + "Ao usar o app, o servidor e o Discord, você concorda em seguir as regras da comunidade "
          + "(divulgadas e atualizadas no nosso Discord). O descumprimento pode levar a punições, incluindo "
          + "bloqueio temporário ou permanente.<br><br>"
          + "<b><font color=\"#FF7A1A\">4. Compras</font></b><br>"
          + "<b>O aplicativo não vende nada.</b> Eventuais vantagens (VIP, itens) são adquiridas fora do app, "
          + "nos canais oficiais (site/Discord), e seguem o Código de Defesa do Consumidor.<br><br>"
          + "<b><font color=\"#FF7A1A\">5. Privacidade e dados (LGPD)</font></b><br>"
          + "Coletamos nick, e-mail e senha (guardada de forma segura) para registro, autenticação e "
          + "recuperação de conta. Não vendemos seus dados. Pela LGPD, você pode acessar, corrigir, portar "
          + "ou <b>excluir</b> seus dados e a conta — pela tela \"Excluir conta\" do app ou pelo e-mail "
          + "contato@suporte.example. Detalhes na nossa <a href=\"https://privacidade.example/app-privacy-policy.html\">Política de Privacidade</a>.<br><br>"
          + "<b><font color=\"#FF7A1A\">6. Alterações</font></b><br>"
          + "Podemos atualizar estes termos e nossos serviços. Mudanças relevantes serão comunicadas e, "
          + "quando necessário, pediremos um novo aceite.";

    public CobblemonTermsFragment() {
        super(R.layout.fragment_cobblemon_terms);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Screen density, passed to the SkewBackground factories for the back and advance buttons.
        float density = getResources().getDisplayMetrics().density;

        // Insets do sistema aplicados no título e no rodapé.
        CobblemonInsets.apply(view,
                view.findViewById(R.id.cobblemon_terms_title),
                view.findViewById(R.id.cobblemon_terms_footer));

        TextView body = view.findViewById(R.id.cobblemon_terms_body);
        if (body != null) {
            body.setText(Html.fromHtml(TERMS_HTML, Html.FROM_HTML_MODE_LEGACY));
            body.setMovementMethod(LinkMovementMethod.getInstance()); // deixa o link do texto clicável
        }

        // The back button returns to the previous step through the activity's back handling,
        // without recording acceptance.
        View back = view.findViewById(R.id.cobblemon_terms_back);
        SkewBackground.apply(back, SkewBackground.cancel(density));
        if (back != null) {
            back.setOnClickListener(v -> requireActivity().onBackPressed());
        }

        // Advance is set up disabled, and the checkbox listener below is the only code that
        // enables it again.
        Button advance = view.findViewById(R.id.cobblemon_terms_advance);
        SkewBackground.apply(advance, SkewBackground.solid(density));
        if (advance != null) {
            advance.setEnabled(false); // só libera depois de marcar o checkbox abaixo
            // Half alpha gives the disabled look; the checkbox listener restores it to 1 when
            // ticked.
            advance.setAlpha(0.5f);
            advance.setOnClickListener(v -> {
                // Registra o aceite dos termos com o horário atual.
                CobblemonOnboarding.acceptTerms(requireContext(), System.currentTimeMillis());
                // Já logado: volta ao menu principal; senão segue para o login local.
                if (LoginState.isLoggedIn(requireContext())) {
                    Tools.backToMainMenu(requireActivity());
                } else {
                    // The arguments carry onboarding=true, so LocalLoginFragment can tell this
                    // entry apart from other ways of reaching it.
                    Bundle args = new Bundle();
                    args.putBoolean("onboarding", true);
                    // Replaces the current fragment with the local login screen, under its own
                    // tag.
                    Tools.swapFragment(requireActivity(), LocalLoginFragment.class,
                            LocalLoginFragment.TAG, args);
                }
            });
        }

        CheckBox accepted = view.findViewById(R.id.cobblemon_terms_accept);
        // Both views must exist for the gate to work; if the checkbox is missing, advance stays
        // disabled and the user cannot proceed.
        if (accepted != null && advance != null) {
            accepted.setOnCheckedChangeListener((cb, checked) -> {
                // Unticking disables advance again, so acceptance can only be recorded while the
                // box is checked.
                advance.setEnabled(checked);
                advance.setAlpha(checked ? 1f : 0.5f);
            });
        }
    }
}
