/*
 * Links a password field to an eye button so each tap switches between masked and visible text.
 * The current mode is read back from the field's transformation method rather than kept in a flag,
 * so the field itself holds the state and the icon follows it.
 */
package net.telvira.pojavlaunch.cobblemon.login;

import android.graphics.Typeface;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.ImageButton;

import net.telvira.pojavlaunch.R;

public final class PasswordToggle {

    private PasswordToggle() {}

    public static void attach(EditText etPassword, ImageButton btnEye) {
        // If either view is missing, nothing is changed and no listener is set.
        if (etPassword == null || btnEye == null) return;
        // Starts masked with the open-eye icon, whatever the layout declared.
        etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        etPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
        btnEye.setImageResource(R.drawable.ic_eye_open);

        // Captured once before any toggle and re-applied after each setInputType call, which can
        // replace the field's typeface.
        final Typeface savedTypeface = etPassword.getTypeface();
        btnEye.setOnClickListener(v -> {
            android.text.method.TransformationMethod atual = etPassword.getTransformationMethod();
            if (atual instanceof PasswordTransformationMethod) {
                etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                etPassword.setTransformationMethod(null);
                btnEye.setImageResource(R.drawable.ic_eye_closed);
            } else {
                etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                etPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                btnEye.setImageResource(R.drawable.ic_eye_open);
            }
            if (savedTypeface != null) etPassword.setTypeface(savedTypeface);
            // Moves the cursor to the end, since changing the input type and transformation can
            // reset the selection.
            etPassword.setSelection(etPassword.getText().length());
        });
    }
}
