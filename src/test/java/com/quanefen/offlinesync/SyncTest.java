/*
 * Exercises the admin sync panel that MainActivity opens from the dashboard menu, or directly
 * through showServerIpDialog. Covered are its mode switching and button states, and loading a
 * backup four ways: PC by QR code, online HTTPS link, download key, and a file picked on the
 * phone. A final test covers failures that keep the old data. The helpers look up every view
 * through activity.syncPanel.dialog, so the panel must be opened first. run and finished treat an
 * operation as done once a status is shown and Close is enabled again. figures closes the panel
 * and reads the dashboard cards to check the loaded data.
 */
package com.quanefen.offlinesync;

import static com.quanefen.offlinesync.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import standin.StandInServer;

/** The admin sync screen and the four ways to load a backup. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * Expected result of figures(): accounts loaded, total accounts card, receivable, payable and
     * net balance, joined by "|".
     */
    private static final String FIGURES = "8|8|6,750.5|4,200|2,550.5 DR";

    /**
     * Starts a fresh device, optionally stores a database name for the first profile, and signs in
     * to reach the dashboard.
     */
    private static MainActivity dashboard(String databaseName) throws Exception {
        device();
        if (databaseName != null) name(databaseName);
        return signedIn();
    }

    private static void name(String databaseName) {
        context().getSharedPreferences(MainActivity.APP_PREFS, Context.MODE_PRIVATE).edit()
                .putString("profile_name_1", databaseName).commit();
    }

    /** Dashboard menu, then Admin, then the given admin item. */
    private static void admin(MainActivity activity, int item) {
        click(activity, R.id.dashboard_menu);
        clickDialog(R.id.menu_admin);
        // Admin opens an item list; item 0 opens the sync panel and item 1 the database-name
        // prompt.
        shadowOf((AlertDialog) dialog()).clickOnItem(item);
        idle();
    }

    private static View v(MainActivity activity, int id) {
        // Resolves only once syncPanel.dialog has been created by admin(activity, 0) or
        // showServerIpDialog().
        return activity.syncPanel.dialog.findViewById(id);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) v(activity, id)).getText().toString();
    }

    private static void type(MainActivity activity, String address) {
        ((EditText) v(activity, R.id.admin_address)).setText(address);
        idle();
    }

    private static void tap(MainActivity activity, int id) {
        v(activity, id).performClick();
        idle();
    }

    /** Taps a button that starts work and waits for its result in admin_status. */
    private static String run(MainActivity activity, int id) {
        tap(activity, id);
        return finished(activity);
    }

    private static String finished(MainActivity activity) {
        // Requires both a non-empty status and an enabled Close button, so a status shown while
        // Close is still disabled does not end the wait.
        until("the sync screen's result", () -> !text(activity, R.id.admin_status).isEmpty() && v(activity, R.id.admin_close).isEnabled());
        return text(activity, R.id.admin_status);
    }

    /**
     * Returns one digit per id, in the order given: '1' if enabled and '0' if not; for example
     * connect disabled and address enabled gives "01".
     */
    private static String enabled(MainActivity activity, int... ids) {
        StringBuilder out = new StringBuilder();
        for (int id : ids) out.append(v(activity, id).isEnabled() ? '1' : '0');
        return out.toString();
    }

    /** Closes the sync screen, taps Show Balance and reads the four dashboard cards. */
    private static String figures(MainActivity activity) {
        // Closes the panel first because the balance button lives on the dashboard behind it.
        tap(activity, R.id.admin_close);
        click(activity, R.id.dashboard_balance);
        TextView net = activity.findViewById(R.id.net_balance_value);
        // Waits for a net balance ending in "DR", so this helper only suits data whose net balance
        // is a debit.
        until("the dashboard figures", () -> net.getText().toString().endsWith("DR"));
        return activity.accounts.length() + "|" + ((TextView) activity.findViewById(R.id.total_accounts_value)).getText() + "|"
                + ((TextView) activity.findViewById(R.id.receivable_value)).getText() + "|"
                + ((TextView) activity.findViewById(R.id.payable_value)).getText() + "|" + net.getText();
    }

    /**
     * Depth-first search that returns the first EditText under the view, or null if there is none.
     */
    private static View find(View view) {
        if (view instanceof EditText) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void scan(MainActivity activity, String payload) {
        // Hands the payload straight to the panel's scanner callback as a QR result, with no
        // camera involved.
        activity.syncPanel.qrCallback.barcodeResult(new BarcodeResult(new Result(payload, null, null, BarcodeFormat.QR_CODE), null));
        idle();
    }

    /** Phone mode: Connect opens the document picker, which returns a file with these bytes. */
    private static String phoneFile(MainActivity activity, byte[] bytes) throws Exception {
        tap(activity, R.id.admin_phone);
        tap(activity, R.id.admin_connect);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // The picked file is a temporary file in the app's cache directory, returned to the
        // activity as a file Uri.
        File file = File.createTempFile("backup", ".gz", activity.getCacheDir());
        Files.write(file.toPath(), bytes);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return finished(activity);
    }

    @Test
    public void syncScreenOpensFromAdminAndEnablesButtonsForEachMode() throws Exception {
        MainActivity activity = dashboard(null);
        admin(activity, 0);
        assertTrue(activity.syncPanel.dialog.isShowing());
        // enabled() reports these in the order connect, sync, save, scan QR, address.
        int[] buttons = {R.id.admin_connect, R.id.admin_sync, R.id.admin_save, R.id.admin_scan_qr, R.id.admin_address};
        assertEquals("PC on the Local Network", text(activity, R.id.admin_heading));
        assertEquals("PC address (scan the PC's QR code)", text(activity, R.id.admin_label));
        // An octet above 255 is not a valid address, so only scanning and typing remain enabled.
        type(activity, "192.168.1.300");
        assertEquals("00011", enabled(activity, buttons));
        type(activity, "192.168.1.30");
        assertEquals("10011", enabled(activity, buttons));

        tap(activity, R.id.admin_online);
        assertEquals("Online Backup", text(activity, R.id.admin_heading));
        assertEquals("HTTPS backup link", text(activity, R.id.admin_label));
        assertEquals("From RBS Server", text(activity, R.id.admin_scan_qr));
        // A plain http link is refused like a bad address; only https enables Connect.
        type(activity, "http://localhost/backup.gz");
        assertEquals("00011", enabled(activity, buttons));
        type(activity, "https://localhost/backup.gz");
        assertEquals("10011", enabled(activity, buttons));

        tap(activity, R.id.admin_phone);
        assertEquals("Backup File on this Phone", text(activity, R.id.admin_heading));
        // Phone mode enables Connect alone, which opens the file picker.
        assertEquals("10000", enabled(activity, buttons));
        tap(activity, R.id.admin_close);
        assertFalse(activity.syncPanel.dialog.isShowing());
    }

    @Test
    public void pcSyncScansTheQrCodeConnectsAndLoadsTheJsonBackup() throws Exception {
        StandInServer server = device();
        MainActivity activity = dashboard(null);
        admin(activity, 1);
        // The name prompt from admin item 1 holds one EditText; it gets the server's database name
        // before being confirmed.
        EditText name = (EditText) find(dialog().getWindow().getDecorView());
        name.setText(server.databaseName());
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        admin(activity, 0);

        tap(activity, R.id.admin_scan_qr);
        assertEquals(View.VISIBLE, v(activity, R.id.admin_qr_area).getVisibility());
        // A payload that carries a bad token is rejected: the address stays empty and the status
        // explains why.
        scan(activity, "RBS-SQLSYNC|1|127.0.0.1|8585|not-a-token");
        assertEquals("", text(activity, R.id.admin_address));
        assertTrue(text(activity, R.id.admin_status).startsWith("This QR code is not a QuaneFen sync code"));
        tap(activity, R.id.admin_scan_qr);
        scan(activity, server.qrPayload());
        // A valid scan hides the scanner area, fills the address and keeps the token on the panel.
        assertEquals(View.GONE, v(activity, R.id.admin_qr_area).getVisibility());
        assertEquals("127.0.0.1", text(activity, R.id.admin_address));
        assertEquals(server.token(), activity.syncPanel.token);

        assertEquals("Connected to PC 127.0.0.1. Tap Sync to download.", run(activity, R.id.admin_connect));
        StringBuilder details = new StringBuilder();
        ((TextView) v(activity, R.id.admin_detail)).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void afterTextChanged(Editable s) { details.append(s).append('\n'); }
        });
        assertEquals("Sync complete: 8 accounts, 14 ledger records", run(activity, R.id.admin_sync));
        assertEquals("Done", text(activity, R.id.admin_stage));
        assertEquals(100, ((ProgressBar) v(activity, R.id.admin_bar)).getProgress());
        // Gunzips the server's JSON backup to get the expanded size the detail line should report.
        int expanded = new GZIPInputStream(new ByteArrayInputStream(server.jsonBackup())).readAllBytes().length;
        // %,d adds grouping separators, matching the panel's number format.
        assertTrue(details.toString(), details.toString().contains(String.format("%,d bytes received, %,d bytes expanded", server.jsonBackup().length, expanded)));
        assertEquals(FIGURES, figures(activity));
    }

    @Test
    public void onlineLinkConnectsIsSavedAndLoadsTheSqliteBackup() throws Exception {
        StandInServer server = device();
        MainActivity activity = dashboard(server.databaseName());
        // Opens the sync panel directly instead of through the menu.
        activity.showServerIpDialog();
        idle();
        tap(activity, R.id.admin_online);
        type(activity, server.backupLink());
        assertEquals("Backup link verified. Tap Sync to download.", run(activity, R.id.admin_connect));
        // Save stores the verified link; reopening the panel below shows it filled in again.
        tap(activity, R.id.admin_save);
        assertEquals("Backup link saved", text(activity, R.id.admin_status));
        assertEquals("Sync complete: 8 accounts, 14 ledger records", run(activity, R.id.admin_sync));
        assertEquals(FIGURES, figures(activity));

        activity.showServerIpDialog();
        idle();
        tap(activity, R.id.admin_online);
        // The saved link reappears once online mode is selected.
        assertEquals(server.backupLink(), text(activity, R.id.admin_address));
    }

    @Test
    public void downloadKeyVerifiesThenProceedsToLoadTheSqliteBackup() throws Exception {
        StandInServer server = device();
        MainActivity activity = dashboard(server.databaseName());
        activity.showServerIpDialog();
        idle();
        tap(activity, R.id.admin_online);
        // In online mode this button asks for a download key in its own dialog.
        tap(activity, R.id.admin_scan_qr);
        Dialog key = ShadowDialog.getLatestDialog();
        ((EditText) key.findViewById(R.id.download_key_input)).setText(server.downloadKey());
        key.findViewById(R.id.download_key_verify).performClick();
        TextView verify = key.findViewById(R.id.download_key_verify);
        // After a key is accepted the Verify button reads "Proceed"; a second tap closes the
        // dialog and starts the sync.
        until("the key check", () -> "Proceed".contentEquals(verify.getText()));
        verify.performClick();
        assertFalse(key.isShowing());
        assertEquals("Sync complete: 8 accounts, 14 ledger records", finished(activity));
        assertEquals(FIGURES, figures(activity));
    }

    @Test
    public void phoneFileFromThePickerLoadsTheJsonBackup() throws Exception {
        StandInServer server = device();
        MainActivity activity = dashboard(server.databaseName());
        click(activity, R.id.dashboard_balance);
        // Before any backup is loaded the net balance shows "0".
        assertEquals("0", ((TextView) activity.findViewById(R.id.net_balance_value)).getText().toString());
        activity.showServerIpDialog();
        idle();
        assertEquals("Sync complete: 8 accounts, 14 ledger records", phoneFile(activity, server.jsonBackup()));
        assertEquals(FIGURES, figures(activity));
    }

    @Test
    public void failedLoadsShowTheirMessageAndKeepTheOldData() throws Exception {
        StandInServer server = device();
        MainActivity activity = dashboard(server.databaseName());
        activity.showServerIpDialog();
        idle();
        // Single quotes keep the literal readable; they become double quotes before the JSON is
        // gzipped at 446.
        String old = "{'metadata':{'sql_database_name':'QuaneFenShop'},'accounts':[{'cc':'X','cn':'Old'}],'ledger':[{'cc':'X','debit':10,'credit':0}]}";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) { out.write(old.replace('\'', '"').getBytes()); }
        // The one account and its debit of 10 become the "old data" that the failures below must
        // keep.
        assertEquals("Sync complete: 1 accounts, 1 ledger records", phoneFile(activity, bytes.toByteArray()));

        // Uncompressed bytes are refused before any parsing.
        assertEquals("Selected file is not a GZIP backup", phoneFile(activity, "{\"accounts\":[]}".getBytes()));
        // Renaming the selected database makes the server's backup, named after its own database,
        // a mismatch.
        name("OtherShop");
        assertEquals("Database Mismatch!\nSelected Database: OtherShop\nBackup Database: QuaneFenShop\nPlease select the correct database backup and try again.",
                phoneFile(activity, server.jsonBackup()));

        tap(activity, R.id.admin_online);
        type(activity, server.backupLink());
        run(activity, R.id.admin_connect);
        assertTrue(run(activity, R.id.admin_sync).startsWith("Database Mismatch!\nSelected Database: OtherShop\n"));
        // This link is expected to redirect to a non-https address, which Connect refuses.
        type(activity, "https://localhost/insecure");
        assertEquals("Insecure backup redirect blocked", run(activity, R.id.admin_connect));

        tap(activity, R.id.admin_scan_qr);
        Dialog key = ShadowDialog.getLatestDialog();
        ((EditText) key.findViewById(R.id.download_key_input)).setText("00000000");
        key.findViewById(R.id.download_key_verify).performClick();
        TextView status = key.findViewById(R.id.download_key_status);
        until("the key refusal", () -> "Invalid Download Key".contentEquals(status.getText()));
        key.findViewById(R.id.download_key_cancel).performClick();
        idle();
        assertFalse(key.isShowing());
        // After the failures and a cancelled key dialog, Sync is disabled while Connect, Scan and
        // Address stay enabled.
        assertEquals("1011", enabled(activity, R.id.admin_connect, R.id.admin_sync, R.id.admin_scan_qr, R.id.admin_address));
        // Figures still match the one-account backup, so none of the failed loads replaced it.
        assertEquals("1|1|10|0|10 DR", figures(activity));
    }
}
