// Stand-in for the Microsoft sign-in screen (a sign-in service, not rebuilt here): a screen that
// says so.
package net.telvira.pojavlaunch.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class MicrosoftLoginFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView text = new TextView(inflater.getContext());
        text.setText("Login Microsoft indisponível nesta versão (stand-in).");
        text.setTextColor(0xFFFFFFFF);
        text.setPadding(48, 48, 48, 48);
        return text;
    }
}
