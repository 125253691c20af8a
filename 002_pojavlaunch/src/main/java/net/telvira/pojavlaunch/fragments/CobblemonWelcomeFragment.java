/*
 * Welcome step of onboarding: a single start button, styled with a solid SkewBackground, swaps to
 * CobblemonTermsFragment without arguments.
 */
package net.telvira.pojavlaunch.fragments;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import net.telvira.pojavlaunch.R;
import net.telvira.pojavlaunch.Tools;
import net.telvira.pojavlaunch.cobblemon.SkewBackground;

/**
 * Etapa 1 do onboarding: o botão "Iniciar" leva para a Etapa 2
 * (CobblemonTermsFragment).
 */
public class CobblemonWelcomeFragment extends Fragment {
    public static final String TAG = "COBBLEMON_WELCOME";

    public CobblemonWelcomeFragment() {
        super(R.layout.fragment_cobblemon_welcome);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        float density = getResources().getDisplayMetrics().density;

        // If the layout lacks the start button, no listener is set and this step has no way
        // forward.
        View start = view.findViewById(R.id.cobblemon_welcome_start);
        SkewBackground.apply(start, SkewBackground.solid(density));
        if (start != null) {
            start.setOnClickListener(v ->
                    Tools.swapFragment(requireActivity(), CobblemonTermsFragment.class,
                            CobblemonTermsFragment.TAG, null));
        }
    }
}
