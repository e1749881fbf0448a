/*
 * Inflates either the first-password layout or the login layout and looks up the shared widget ids
 * in it. Because the layout is not attached to root, the caller must add it to a parent itself.
 */
package com.quanefen.offlinesync.authentication;

import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanefen.offlinesync.R;

/** Holds the inflated login or first-password screen and its widgets. */
public final class AuthenticationScreen {
    public final LinearLayout layout;
    public final EditText passwordInput;
    public final EditText confirmPasswordInput;
    public final Button authActionButton;
    public final Button phoneLoginButton;
    public final TextView loginExpiryLabel;

    public AuthenticationScreen(LayoutInflater inflater, LinearLayout root, boolean firstPasswordSetup) {
        int layoutId = firstPasswordSetup ? R.layout.screen_first_password : R.layout.screen_login;
        // Passing false uses root only for layout parameters, so nothing is added to root here.
        layout = (LinearLayout) inflater.inflate(layoutId, root, false);
        // Every id is looked up in whichever layout was chosen, so a widget missing from that
        // layout leaves its field null; bindLogin, for example, checks the phone button for null.
        passwordInput = layout.findViewById(R.id.password_input);
        confirmPasswordInput = layout.findViewById(R.id.confirm_password_input);
        authActionButton = layout.findViewById(R.id.auth_action);
        phoneLoginButton = layout.findViewById(R.id.phone_login);
        loginExpiryLabel = layout.findViewById(R.id.login_expiry);
    }
}
