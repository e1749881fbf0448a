/*
 * Sets the enabled state of the sync screen's buttons and address field from the given flags in
 * one call. Disabled buttons are dimmed to 45% opacity.
 */
package com.quanefen.offlinesync.sync;

import android.widget.Button;
import android.widget.EditText;

public final class SyncButtonState {
    private static void state(Button button, boolean enabled) {
        button.setEnabled(enabled);
        button.setAlpha(enabled ? 1f : .45f);
    }

    public static void apply(Button connect, Button sync, Button save, Button scan,
                      Button offline, Button online, Button phone, Button close,
                      EditText address, boolean busy, boolean net, boolean localFile,
                      boolean rbs, boolean connected, boolean valid) {
        // Connect needs idle and not rbs, plus either a local file or a valid address not yet
        // connected; with busy, rbs and localFile false, valid and connected true, it is disabled.
        state(connect, !busy && !rbs && (localFile ||
                (valid && !connected)));
        state(sync, !busy && connected);
        state(save, !busy && net && !rbs && connected && valid);
        state(scan, !busy && !localFile);
        // The same button is relabelled by the net flag, so its listener must handle both modes.
        scan.setText(net ? "From RBS Server" : "▣  Scan QR");
        state(offline, !busy);
        state(online, !busy);
        state(phone, !busy);
        state(close, !busy);
        address.setEnabled(!busy && !localFile && !rbs);
    }
}
