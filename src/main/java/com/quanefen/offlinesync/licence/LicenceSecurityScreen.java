/*
 * Inflates the licence-check screen, sets its message and returns it with no parent attached, for
 * the caller to show while verification runs.
 */
package com.quanefen.offlinesync.licence;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanefen.offlinesync.R;

public final class LicenceSecurityScreen {
    private LicenceSecurityScreen() {
    }

    public static LinearLayout create(Activity activity) {
        LinearLayout box = (LinearLayout) activity.getLayoutInflater()
                .inflate(R.layout.screen_licence_security, null);
        TextView message = box.findViewById(R.id.security_check_message);
        message.setText("Verifying your application licence...");
        return box;
    }
}
