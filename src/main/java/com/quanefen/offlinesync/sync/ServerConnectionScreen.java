/*
 * Inflates the server-connection layout once and exposes each of its views as a public final
 * field, so other code can attach listeners and state directly. It has no behaviour beyond these
 * lookups, except that the embedded barcode camera decodes QR codes only. SyncButtonState sets the
 * enabled state of most of these buttons and of the address field.
 */
package com.quanefen.offlinesync.sync;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.quanefen.offlinesync.R;

import java.util.Collections;

public final class ServerConnectionScreen {
    /**
     * Root of the inflated layout. It is inflated with no parent, so its XML layout parameters are
     * not applied, and the caller must attach it before it shows.
     */
    public final LinearLayout panel;
    public final LinearLayout modes;
    public final LinearLayout progressArea;
    public final LinearLayout buttons;
    public final TextView heading;
    public final TextView label;
    public final TextView status;
    public final TextView stage;
    public final TextView detail;
    public final TextView branding;
    public final TextView slogan;
    public final Button offline;
    public final Button online;
    public final Button phone;
    public final Button scanQr;
    public final Button connect;
    public final Button sync;
    public final Button save;
    public final Button close;
    public final FrameLayout qrArea;
    public final ImageView centerLogo;
    public final DecoratedBarcodeView camera;
    /**
     * Free-text host entry; SyncButtonState disables it while busy, for local files and in rbs
     * mode.
     */
    public final EditText address;
    public final ProgressBar bar;

    public ServerConnectionScreen(Activity activity) {
        // The cast requires the layout's root element to be a LinearLayout; any other root makes
        // the constructor throw ClassCastException.
        panel = (LinearLayout) LayoutInflater.from(activity)
                .inflate(R.layout.screen_server_connection, null);
        // Each lookup returns null if the id is missing from this layout; such a field fails only
        // when first used, except camera, which is used below.
        modes = panel.findViewById(R.id.admin_modes);
        progressArea = panel.findViewById(R.id.admin_progress_area);
        buttons = panel.findViewById(R.id.admin_buttons);
        heading = panel.findViewById(R.id.admin_heading);
        label = panel.findViewById(R.id.admin_label);
        status = panel.findViewById(R.id.admin_status);
        stage = panel.findViewById(R.id.admin_stage);
        detail = panel.findViewById(R.id.admin_detail);
        branding = panel.findViewById(R.id.admin_branding);
        slogan = panel.findViewById(R.id.admin_slogan);
        offline = panel.findViewById(R.id.admin_offline);
        online = panel.findViewById(R.id.admin_online);
        phone = panel.findViewById(R.id.admin_phone);
        scanQr = panel.findViewById(R.id.admin_scan_qr);
        connect = panel.findViewById(R.id.admin_connect);
        sync = panel.findViewById(R.id.admin_sync);
        save = panel.findViewById(R.id.admin_save);
        close = panel.findViewById(R.id.admin_close);
        qrArea = panel.findViewById(R.id.admin_qr_area);
        centerLogo = panel.findViewById(R.id.admin_logo);
        camera = panel.findViewById(R.id.admin_camera);
        address = panel.findViewById(R.id.admin_address);
        bar = panel.findViewById(R.id.admin_bar);
        // A single-format decoder factory makes the scanner report QR codes and ignore other
        // barcode types.
        camera.getBarcodeView()
                .setDecoderFactory(new DefaultDecoderFactory(
                        Collections.singletonList(BarcodeFormat.QR_CODE)));
    }
}
