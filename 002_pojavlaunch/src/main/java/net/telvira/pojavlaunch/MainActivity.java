/*
 * Shows the in-game screen: the layout, two buttons that open the chat and command dialogs with
 * this activity as owner, and then the loading view from CobblemonGameLoading, called on every
 * create.
 */
package net.telvira.pojavlaunch;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import net.telvira.pojavlaunch.cobblemon.CobblemonGameLoading;
import net.telvira.pojavlaunch.cobblemon.ingame.ChatDialog;
import net.telvira.pojavlaunch.cobblemon.ingame.CommandDialog;

/** The game screen; the game itself (Minecraft on the Java runtime) is the host, not rebuilt here. */
public class MainActivity extends AppCompatActivity {
    /** True while one of the launcher's own dialogs has the input, not the game. */
    public static volatile boolean appDialogActive = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Each click calls show again, so a dialog is opened per tap.
        findViewById(R.id.cobblemon_chat_button).setOnClickListener(v -> ChatDialog.show(this));
        findViewById(R.id.cobblemon_command_button).setOnClickListener(v -> CommandDialog.show(this));
        CobblemonGameLoading.show(this);
    }
}
