// Stand-in for the on-screen controls editor (not rebuilt here): a screen that says so.
package net.telvira.pojavlaunch;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class CustomControlsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Editor de controles indisponível nesta versão (stand-in).");
        setContentView(text);
    }
}
