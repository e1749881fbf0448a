/*
 * The app's one activity. It swaps screens in a single content LinearLayout: the licence check,
 * sign-in, the dashboard, the account list, the account ledger and the Trial Balance Sheet, and
 * shows every dialog on top of them. It creates the screen, store and sync classes, hands them
 * its callbacks, and routes activity results, back presses and rotations to them. Network, file
 * and PDF work runs on the executor; results come back through the main-thread handler.
 */
package com.quanefen.offlinesync;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.JsonReader;
import android.util.JsonToken;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.journeyapps.barcodescanner.BarcodeCallback;
import com.quanefen.offlinesync.authentication.AuthenticationScreen;
import com.quanefen.offlinesync.authentication.ChangePassword;
import com.quanefen.offlinesync.authentication.LoginAuthentication;
import com.quanefen.offlinesync.authentication.PhoneAuthentication;
import com.quanefen.offlinesync.common.DateUtils;
import com.quanefen.offlinesync.common.NumberUtils;
import com.quanefen.offlinesync.common.ReportColumn;
import com.quanefen.offlinesync.common.VoiceSearch;
import com.quanefen.offlinesync.dashboard.DashboardBalance;
import com.quanefen.offlinesync.dashboard.DashboardMenu;
import com.quanefen.offlinesync.dashboard.DashboardScreen;
import com.quanefen.offlinesync.database.DatabaseIdentity;
import com.quanefen.offlinesync.database.DatabaseSelection;
import com.quanefen.offlinesync.distribution.DistributionManagement;
import com.quanefen.offlinesync.distribution.DistributionSelection;
import com.quanefen.offlinesync.ledger.AccountBalance;
import com.quanefen.offlinesync.ledger.AccountSelection;
import com.quanefen.offlinesync.ledger.LedgerCalculation;
import com.quanefen.offlinesync.ledger.LedgerColumnSettings;
import com.quanefen.offlinesync.ledger.LedgerDateSelection;
import com.quanefen.offlinesync.ledger.LedgerFilters;
import com.quanefen.offlinesync.ledger.LedgerPagination;
import com.quanefen.offlinesync.ledger.LedgerZoom;
import com.quanefen.offlinesync.licence.DailyLicenceWarning;
import com.quanefen.offlinesync.licence.LicenceResult;
import com.quanefen.offlinesync.licence.LicenceSecurity;
import com.quanefen.offlinesync.licence.LicenceSecurityScreen;
import com.quanefen.offlinesync.licence.LicenceVerification;
import com.quanefen.offlinesync.navigation.ActivitySession;
import com.quanefen.offlinesync.navigation.BackNavigation;
import com.quanefen.offlinesync.pdf.LedgerPdfReport;
import com.quanefen.offlinesync.pdf.PdfCommon;
import com.quanefen.offlinesync.pdf.PdfExportProgress;
import com.quanefen.offlinesync.pdf.TrialBalancePdfReport;
import com.quanefen.offlinesync.sync.DownloadKeyScreen;
import com.quanefen.offlinesync.sync.QrSync;
import com.quanefen.offlinesync.sync.RbsServerConnection;
import com.quanefen.offlinesync.sync.ServerConnectionScreen;
import com.quanefen.offlinesync.sync.SyncButtonState;
import com.quanefen.offlinesync.sync.SyncConnection;
import com.quanefen.offlinesync.sync.SyncSettings;
import com.quanefen.offlinesync.tbs.TbsCalculation;
import com.quanefen.offlinesync.tbs.TbsColumnSettings;
import com.quanefen.offlinesync.tbs.TbsEntry;
import com.quanefen.offlinesync.tbs.TbsFilters;
import com.quanefen.offlinesync.tbs.TbsPagination;
import com.quanefen.offlinesync.tbs.TbsSelection;
import com.quanefen.offlinesync.tbs.TbsTable;
import com.quanefen.offlinesync.tbs.TbsZoom;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends Activity {
    static final String LICENCE_PREFS = "quanefen_licence";
    static final String APP_PREFS = "quanefen_app";
    static final String FILE_PROVIDER = "com.quanefen.offlinesync.fileprovider";
    private static final int PICK_BACKUP_REQUEST = 5301;
    /** Days before expiry from which the expiring-licence notice shows. */
    private static final int EXPIRY_NOTICE_DAYS = 7;
    private static final String SESSION_TOKEN = "screen_session";
    /** Outlives a recreated activity, so the visible screen can be taken back once. */
    private static final ActivitySession<String[]> SESSION = new ActivitySession<>();

    enum Screen { LICENCE, AUTH, DASHBOARD, ACCOUNTS, LEDGER, TBS }

    final ExecutorService executor = Executors.newCachedThreadPool();
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LinearLayout root;
    private SharedPreferences licencePrefs;
    private SharedPreferences appPrefs;
    private PhoneAuthentication phoneAuthentication;
    private VoiceSearch voiceSearch;
    Screen screen = Screen.LICENCE;

    long activeProfileId;
    LargeLedgerStore store;
    DistributionManagement distributions;
    String activeDistributionCode = "";
    String activeDistributionName = "All Distributions";
    JSONArray accounts = new JSONArray();
    volatile boolean syncRunning;

    DashboardScreen dashboardScreen;
    DashboardBalance dashboardBalance;
    private ScrollView dashboardContainer;
    SyncPanel syncPanel;

    private EditText accountSearch;
    private EditText tbsSearch;

    // Ledger screen state.
    private String ledgerCode, ledgerName, ledgerFrom, ledgerTo;
    private boolean ledgerFromTbs;
    private ArrayList<JSONObject> ledgerRows = new ArrayList<>();
    private double[] ledgerPrefix = new double[1];
    private double ledgerOpening;
    String ledgerSide = "All";
    private int ledgerPage;
    private float ledgerZoom = 1f;
    private View ledgerView;

    // TBS screen state.
    private final String[] tbsDate = {""};
    private String[] tbsChoice;
    final ArrayList<TbsEntry> tbsEntries = new ArrayList<>();
    final ArrayList<TbsEntry> tbsVisible = new ArrayList<>();
    String tbsFilter = "All DC";
    int tbsPage;
    private float tbsZoom = 1f;
    private View tbsView;
    private boolean tbsHiddenForDetail;
    private final Map<Screen, View> pinchAreas = new HashMap<>();
    private ScaleGestureDetector pinching;

    /**
     * Restores a saved screen only when the activity is being recreated and SESSION still holds a
     * snapshot under the saved token; every other start goes through the licence check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every screen is shown as the only child of this vertical container, which show() empties
        // before adding the next one.
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        setContentView(root);
        licencePrefs = getSharedPreferences(LICENCE_PREFS, MODE_PRIVATE);
        appPrefs = getSharedPreferences(APP_PREFS, MODE_PRIVATE);
        // Phone sign-in and voice search are created once per activity and reused by every screen,
        // and onActivityResult hands results back to them.
        phoneAuthentication = new PhoneAuthentication(this);
        voiceSearch = new VoiceSearch(this);
        // The Bundle carries only the token written in onSaveInstanceState; SESSION.take swaps it
        // for the snapshot array, and a fresh start has no Bundle, so snapshot stays null.
        String[] snapshot = savedInstanceState == null ? null
                : SESSION.take(savedInstanceState.getString(SESSION_TOKEN));
        // A snapshot is used only while LicenceSecurity still allows use, so a recreated activity
        // whose licence lapsed meanwhile starts again at the licence check instead of its old
        // screen.
        if (snapshot != null && LicenceSecurity.allowed(licencePrefs)) {
            restore(snapshot);
        } else {
            startLicenceCheck();
        }
    }

    /**
     * Stores a token for the current screen so onCreate can bring that screen back after the
     * activity is recreated.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // snapshot() returns null on the licence and sign-in screens, so nothing is saved for them
        // and a recreation there repeats the licence check.
        String[] snapshot = snapshot();
        // Only the token goes into the Bundle; the snapshot array itself stays in the static
        // SESSION until onCreate takes it.
        if (snapshot != null) outState.putString(SESSION_TOKEN, SESSION.begin(snapshot));
    }

    /**
     * Closes the profile's databases, then stops the executor from taking new work.
     */
    @Override
    protected void onDestroy() {
        closeProfile();
        // shutdown() does not wait for running licence, sync or PDF tasks; it only stops the pool
        // from accepting new ones.
        executor.shutdown();
        super.onDestroy();
    }

    /**
     * Replaces the visible content and records which screen it is; dialogs are not affected.
     */
    private void show(View view, Screen visible) {
        root.removeAllViews();
        // A view can have only one parent, and kept views such as dashboardContainer and tbsView
        // may still sit in an old parent, so the view is detached first or addView would throw
        // IllegalStateException.
        if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
        root.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // screen is set last, after the view is in place; back handling, snapshot, rotation and
        // pinch dispatch all read it.
        screen = visible;
    }

    private View inflate(int layout) {
        // Passing root with attachToRoot false gives the inflated view layout params for root
        // without adding it; show() or a dialog attaches it later.
        return getLayoutInflater().inflate(layout, root, false);
    }

    private AlertDialog dialog(View content) {
        // Not cancelable, so back presses and outside taps cannot close it; each caller wires a
        // button of its own that dismisses it.
        AlertDialog dialog = new AlertDialog.Builder(this).setView(content).setCancelable(false).create();
        dialog.show();
        return dialog;
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private int dp(float value) {
        // Converts dp to pixels and rounds to the nearest pixel: 12dp at density 2.625 is 31.5,
        // plus 0.5 gives 32.0, which casts to 32.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    private boolean landscape() {
        // Ledger and TBS column widths, and the TBS header layout, depend on this.
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Assumes the id names a TextView inside parent; any other view type throws
     * ClassCastException.
     */
    private static void text(View parent, int id, String value) {
        ((TextView) parent.findViewById(id)).setText(value);
    }

    private void watch(EditText input, Runnable changed) {
        // Only afterTextChanged runs the callback, and it fires on every change, including setText
        // calls from code, such as mode() filling the sync address.
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable editable) { changed.run(); }
        });
    }

    // ---- Licence gate ---------------------------------------------------------------------

    boolean licenceAllowed() {
        // Also passed to the sign-in classes as a callback, so they can check the licence again at
        // their own step.
        return LicenceSecurity.allowed(licencePrefs);
    }

    /**
     * Shows the licence screen, then decides between using today's check, the offline path and a
     * network check.
     */
    void startLicenceCheck() {
        // The licence screen goes up first, so something is visible under the dialogs that follow
        // and while the network check runs.
        show(LicenceSecurityScreen.create(this), Screen.LICENCE);
        // A check already passed today skips the network entirely; without internet the
        // connectivity dialog decides; otherwise the server is asked on the executor.
        if (licenceAllowed() && LicenceSecurity.verifiedToday(licencePrefs)) {
            licencePassed();
        } else if (!LicenceSecurity.internetAvailable(this)) {
            showConnectivity();
        } else {
            // Read on the main thread before the task starts; it is empty until an activation has
            // stored a contact number.
            String contact = licencePrefs.getString("contact", "");
            executor.execute(() -> {
                JSONObject response = verify(contact, false);
                // LicenceResult.apply runs inside the posted block on the main thread, writes the
                // answer into licencePrefs and returns the result string that licenceAnswer
                // switches on.
                mainHandler.post(() -> licenceAnswer(LicenceResult.apply(licencePrefs, response, contact), response));
            });
        }
    }

    /**
     * Asks the licence server through LicenceVerification; the activation flag separates a first
     * activation from a routine check.
     */
    private JSONObject verify(String contact, boolean activation) {
        try {
            return new LicenceVerification(licencePrefs).check(contact, activation);
        } catch (Exception error) {
            // Any exception, network or parsing, becomes a null response, so callers handle every
            // failure in one way through LicenceResult.apply and message().
            return null;
        }
    }

    /**
     * Turns a LicenceResult string into the next step, on the main thread.
     */
    private void licenceAnswer(String result, JSONObject response) {
        // The answer arrives asynchronously; once the activity is finishing, no dialog is opened
        // for it.
        if (isFinishing()) return;
        // Any string other than the four named cases, such as "clock" or "storage", falls to the
        // activation dialog, with the server's message if it sent one or else the matching refusal
        // text.
        switch (result) {
            case "active": licencePassed(); break;
            case "expired": licenceDialog(R.layout.dialog_licence_expired, message(response, "Your licence has expired. Contact your dealer to renew it.")); break;
            case "blocked": licenceDialog(R.layout.dialog_licence_blocked, message(response, "This licence has been blocked. Contact your dealer.")); break;
            case "unavailable": showConnectivity(); break;
            default: showActivation(message(response, refusal(result)));
        }
    }

    private static String message(JSONObject response, String fallback) {
        // The server's "message" field wins; a null response or a missing key gives the fallback
        // text.
        return response == null ? fallback : response.optString("message", fallback);
    }

    private static String refusal(String result) {
        // Maps "clock" and "storage" to their own instructions; every other result, including an
        // unknown one, gets the text asking for the registered contact number.
        if ("clock".equals(result)) return "Set the phone's date and time correctly, then activate again.";
        if ("storage".equals(result)) return "The licence could not be saved on this phone. Please try again.";
        return "This phone has no active licence. Enter your registered contact number to activate it.";
    }

    /**
     * Shared by the expired and blocked cases, and offers only an exit.
     */
    private void licenceDialog(int layout, String message) {
        View view = inflate(layout);
        text(view, R.id.licence_message, message);
        TextView expiry = view.findViewById(R.id.licence_expiry_date);
        // The expiry row is optional: it is filled only when the given layout contains it.
        if (expiry != null) expiry.setText(DateUtils.pakistanDateDashed(licencePrefs.getString("expiry", "")));
        AlertDialog dialog = dialog(view);
        // The only button dismisses and finishes the activity, so the app cannot be used past this
        // dialog.
        view.findViewById(R.id.licence_exit).setOnClickListener(v -> { dialog.dismiss(); finish(); });
    }

    private void showActivation(String message) {
        View view = inflate(R.layout.dialog_licence_activation);
        text(view, R.id.licence_message, message);
        EditText contact = view.findViewById(R.id.licence_contact);
        // Prefilled with the contact from the last activation, empty when there was none.
        contact.setText(licencePrefs.getString("contact", ""));
        Button activate = view.findViewById(R.id.licence_activate);
        View progress = view.findViewById(R.id.licence_progress);
        View progressText = view.findViewById(R.id.licence_progress_text);
        AlertDialog dialog = dialog(view);
        view.findViewById(R.id.licence_exit).setOnClickListener(v -> { dialog.dismiss(); finish(); });
        activate.setOnClickListener(v -> {
            // Trimmed before the check; an empty entry sets a field error and sends nothing.
            String entered = contact.getText().toString().trim();
            if (entered.isEmpty()) {
                contact.setError("Enter your registered contact number");
                return;
            }
            // Read before the request because LicenceResult.apply rewrites licencePrefs on
            // success, and showActivated needs the old date to show next to the new one.
            String previousExpiry = licencePrefs.getString("expiry", "");
            // The button stays disabled and the progress views visible while the request runs,
            // which blocks a second activation; every outcome re-enables it.
            activate.setEnabled(false);
            progress.setVisibility(View.VISIBLE);
            progressText.setVisibility(View.VISIBLE);
            executor.execute(() -> {
                JSONObject response = verify(entered, true);
                mainHandler.post(() -> {
                    // apply runs on the main thread with the trimmed contact the user entered, not
                    // the stored one.
                    String result = LicenceResult.apply(licencePrefs, response, entered);
                    activate.setEnabled(true);
                    progress.setVisibility(View.GONE);
                    progressText.setVisibility(View.GONE);
                    // Only an active result closes the dialog; every other result keeps it open
                    // with a message, so the user can correct the number and try again.
                    if ("active".equals(result)) {
                        dialog.dismiss();
                        showActivated(previousExpiry);
                    } else if ("unavailable".equals(result)) {
                        text(view, R.id.licence_message, "The licence server cannot be reached. Check the internet connection and try again.");
                    } else {
                        text(view, R.id.licence_message, message(response, refusal(result)));
                    }
                });
            });
        });
    }

    /**
     * Shows the old and new expiry after a successful activation, then continues to sign-in.
     */
    private void showActivated(String previousExpiry) {
        View view = inflate(R.layout.dialog_licence_success);
        // An empty previous expiry, which means no licence was stored before, is shown as "None".
        text(view, R.id.licence_previous_date, previousExpiry.isEmpty() ? "None" : DateUtils.pakistanDateDashed(previousExpiry));
        text(view, R.id.licence_expiry_date, DateUtils.pakistanDateDashed(licencePrefs.getString("expiry", "")));
        AlertDialog dialog = dialog(view);
        view.findViewById(R.id.licence_ok).setOnClickListener(v -> { dialog.dismiss(); showAuthentication(); });
    }

    /** Offline: within the grace period the daily warning shows once a day; otherwise use stops. */
    private void showConnectivity() {
        // Read once, so the text shown and the OK button's branch both use the same answer.
        boolean allowed = licenceAllowed();
        // Still licensed and the daily warning already seen today, so the offline start goes
        // straight on.
        if (allowed && !DailyLicenceWarning.isDue(licencePrefs)) {
            licencePassed();
            return;
        }
        View view = inflate(R.layout.dialog_licence_connectivity);
        // When use is not allowed the remaining time is shown as zero instead of being asked of
        // DailyLicenceWarning.
        text(view, R.id.connectivity_remaining, allowed ? DailyLicenceWarning.remaining(licencePrefs) : "0 days, 0 hours remaining");
        AlertDialog dialog = dialog(view);
        view.findViewById(R.id.licence_exit).setOnClickListener(v -> { dialog.dismiss(); finish(); });
        view.findViewById(R.id.licence_ok).setOnClickListener(v -> {
            dialog.dismiss();
            // While still licensed, OK records that the warning was seen and continues; otherwise
            // it runs the whole licence check again, which retries the connection.
            if (allowed) {
                DailyLicenceWarning.acknowledge(licencePrefs);
                licencePassed();
            } else {
                startLicenceCheck();
            }
        });
    }

    /**
     * Shows the expiring notice when expiry is near, then goes on to sign-in.
     */
    private void licencePassed() {
        String expiry = licencePrefs.getString("expiry", "");
        // The day count between today and expiry, less one: a count of 4 gives 3 days left.
        long daysLeft = DateUtils.ledgerSelectedDays(DateUtils.todayIso(), expiry) - 1;
        // Negative values and anything above EXPIRY_NOTICE_DAYS go straight to sign-in: a count of
        // 9 gives 8 and skips the notice, while a count of 8 gives 7 and shows it.
        if (daysLeft < 0 || daysLeft > EXPIRY_NOTICE_DAYS) {
            showAuthentication();
            return;
        }
        View view = inflate(R.layout.dialog_licence_expiring);
        // Only exactly one day takes the singular; zero reads "0 days left".
        text(view, R.id.licence_days, daysLeft + (daysLeft == 1 ? " day left" : " days left"));
        text(view, R.id.licence_expiry_date, DateUtils.pakistanDateDashed(expiry));
        AlertDialog dialog = dialog(view);
        view.findViewById(R.id.licence_ok).setOnClickListener(v -> { dialog.dismiss(); showAuthentication(); });
    }

    // ---- Password, phone and sign-in ------------------------------------------------------

    void showAuthentication() {
        // No stored password hash means first setup, which the screen uses to ask for the password
        // twice.
        boolean firstSetup = getSharedPreferences(LoginAuthentication.SECURITY_PREFS, MODE_PRIVATE)
                .getString(LoginAuthentication.PASSWORD_HASH, "").isEmpty();
        AuthenticationScreen auth = new AuthenticationScreen(getLayoutInflater(), root, firstSetup);
        // The expiry label is optional in the sign-in layout, so it is filled only when present.
        if (auth.loginExpiryLabel != null) {
            auth.loginExpiryLabel.setText("Licence valid until " + DateUtils.pakistanDateDashed(licencePrefs.getString("expiry", "")));
        }
        // authenticate gets the inputs, the first-setup flag and the callbacks it may call: the
        // licence check and restart, phone sign-in, and openDatabase.
        auth.authActionButton.setOnClickListener(v -> LoginAuthentication.authenticate(this, auth.passwordInput,
                auth.confirmPasswordInput, firstSetup, this::licenceAllowed, this::startLicenceCheck,
                this::startPhone, this::openDatabase));
        // The phone sign-in button gets the same licence callbacks as the password path.
        phoneAuthentication.bindLogin(auth.phoneLoginButton, this::licenceAllowed, this::startLicenceCheck, this::startPhone);
        show(auth.layout, Screen.AUTH);
    }

    /**
     * Starts phone sign-in and returns to the sign-in screen through showAuthentication.
     */
    private void startPhone(boolean firstSetup) {
        phoneAuthentication.start(firstSetup, this::showAuthentication);
    }

    /**
     * Routes results in a fixed order: the backup file picker, then voice search, then phone
     * sign-in.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_BACKUP_REQUEST) {
            // Ignored unless the pick succeeded, returned a URI and a sync panel exists to take
            // it; the request is consumed in any case.
            if (resultCode == RESULT_OK && data != null && data.getData() != null && syncPanel != null) {
                syncPanel.loadPhoneFile(data.getData());
            }
            return;
        }
        // Voice search is told whether the TBS screen is showing, which picks which of the two
        // search boxes gets the text; when it takes the result, phone sign-in never sees it.
        if (voiceSearch.handleResult(requestCode, resultCode, data, accountSearch, tbsSearch, screen == Screen.TBS)) return;
        phoneAuthentication.handleResult(requestCode, resultCode, this::showAuthentication, this::openDatabase);
    }

    // ---- Database profiles ----------------------------------------------------------------

    ArrayList<String[]> profiles() {
        // Each record is {id, name}, with an empty name when none was saved.
        ArrayList<String[]> records = new ArrayList<>();
        // "profile_ids" is a comma list that defaults to "1", so at least one profile is always
        // returned; Long.parseLong throws on an entry that is not a number.
        for (String id : appPrefs.getString("profile_ids", "1").split(",")) {
            records.add(new String[]{id, profileName(Long.parseLong(id))});
        }
        return records;
    }

    /**
     * Reads the name saved under "profile_name_" plus the id, empty when none was set.
     */
    String profileName(long id) {
        return appPrefs.getString("profile_name_" + id, "");
    }

    private ArrayList<String[]> profileChoices() {
        ArrayList<String[]> choices = new ArrayList<>();
        for (String[] profile : profiles()) {
            // Unnamed profiles get a placeholder label with their id, so each choice has visible
            // text.
            choices.add(new String[]{profile[0], profile[1].isEmpty() ? "Database " + profile[0] + " (name not set)" : profile[1]});
        }
        return choices;
    }

    /**
     * Chooses the profile after sign-in.
     */
    void openDatabase() {
        ArrayList<String[]> profiles = profiles();
        // With more than one profile the user picks one; with exactly one it opens directly.
        if (profiles.size() > 1) {
            changeDatabase();
        } else {
            enterProfile(Long.parseLong(profiles.get(0)[0]));
        }
    }

    /**
     * Opens a profile and shows its dashboard.
     */
    private void enterProfile(long id) {
        activateProfile(id);
        showDashboard();
    }

    /**
     * Makes one profile the open one and builds its dashboard objects.
     */
    private void activateProfile(long id) {
        // The previous profile's store and distributions are closed first, so only one profile's
        // databases stay open.
        closeProfile();
        activeProfileId = id;
        // Saved so restore() reopens the same profile after the activity is recreated.
        appPrefs.edit().putLong("active_profile", id).apply();
        // The store's database is named after the profile id as a string, so each profile keeps
        // separate data.
        store = new LargeLedgerStore(this, String.valueOf(id));
        distributions = new DistributionManagement(this, id);
        // Every profile switch starts with no distribution chosen: the empty code and the name
        // "All Distributions".
        activeDistributionCode = "";
        activeDistributionName = "All Distributions";
        // Accounts are loaded before the dashboard is built, because its balance source reports
        // accounts.length().
        loadAccounts();
        dashboardScreen = new DashboardScreen(this, root);
        // indexedBalances is always empty here; sqliteTotals reads activeDistributionCode when it
        // is called, so totals follow a later change of distribution without rebuilding the
        // source.
        dashboardBalance = new DashboardBalance(this, dashboardScreen, executor, mainHandler, new DashboardBalance.Source() {
            @Override public boolean streamingActive() { return storeExists(); }
            @Override public int accountCount() { return accounts.length(); }
            @Override public Iterable<Double> indexedBalances() { return Collections.emptyList(); }
            @Override public double[] sqliteTotals() { return store.dashboardTotals(activeDistributionCode); }
        });
        // Wires the dashboard buttons to the menu, the distribution picker, the balance toggle,
        // the account list and the TBS selection.
        dashboardScreen.bindActions(this::showMenu, this::chooseDistribution, dashboardBalance::toggle,
                this::showAccountSelection, this::openTbsSelection);
        // Built once per profile; showDashboard reuses this container instead of building a new
        // one.
        dashboardContainer = dashboardScreen.createScrollContainer(this);
    }

    /**
     * Closes the open profile's store and distribution data.
     */
    private void closeProfile() {
        // Each close is guarded, so the method also works when no profile was opened, as in
        // onDestroy before sign-in.
        if (store != null) store.close();
        if (distributions != null) distributions.close();
        store = null;
        distributions = null;
    }

    boolean storeExists() {
        // A store object can exist before any backup has been imported, so the database file on
        // disk is what counts; before the first sync this is false.
        return store != null && getDatabasePath(store.getDatabaseName()).exists();
    }

    /** Reads the active profile's accounts as raw JSON rows into memory. */
    void loadAccounts() {
        // Built into a new array and assigned at the end; on a read error the rows read before it
        // are kept and a toast shows the error.
        JSONArray loaded = new JSONArray();
        if (storeExists()) {
            // Sorted by name ignoring case; each row holds the account's raw JSON text, which is
            // parsed back into an object.
            try (Cursor c = store.getReadableDatabase().rawQuery("SELECT raw_json FROM accounts ORDER BY name COLLATE NOCASE", null)) {
                while (c.moveToNext()) loaded.put(new JSONObject(c.getString(0)));
            } catch (Exception error) {
                toast("Cannot read accounts: " + error.getMessage());
            }
        }
        accounts = loaded;
    }

    /**
     * Drops the open profile and every cached screen, then returns to sign-in.
     */
    void logout() {
        closeProfile();
        // Cached views and TBS flags are cleared too, so back navigation cannot return to a screen
        // from the profile just closed.
        accounts = new JSONArray();
        dashboardScreen = null;
        dashboardBalance = null;
        dashboardContainer = null;
        ledgerView = null;
        tbsView = null;
        tbsHiddenForDetail = false;
        ledgerFromTbs = false;
        showAuthentication();
    }

    private void changeDatabase() {
        // The lambda reads syncRunning each time it is asked, so the chooser sees whether an
        // import is running at that moment; a pick enters that profile and the other callback logs
        // out.
        DatabaseSelection.show(this, profileChoices(), () -> syncRunning, this::enterProfile, this::logout);
    }

    /**
     * Inflated with no parent because it becomes a dialog's custom title.
     */
    private View popupHeader(String heading, String description) {
        View header = getLayoutInflater().inflate(R.layout.layout_popup_header, null);
        text(header, R.id.popup_heading, heading);
        text(header, R.id.popup_description, description);
        return header;
    }

    /**
     * Lets long dialog content scroll on short screens.
     */
    private ScrollView scrolling(View content) {
        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        return scroll;
    }

    /**
     * A single-line input with a hint and starting text.
     */
    private EditText field(String hint, String value) {
        EditText input = new EditText(this);
        input.setHint(hint);
        input.setSingleLine(true);
        input.setText(value);
        return input;
    }

    /**
     * Stacks views vertically with 20dp sides and 8dp above, for dialog bodies.
     */
    private LinearLayout column(View... views) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(20), dp(8), dp(20), 0);
        for (View view : views) box.addView(view);
        return box;
    }

    /**
     * One name field serves both actions: Save renames the active profile and Add creates a new
     * one.
     */
    private void showDatabaseSettings() {
        // Prefilled with the active profile's saved name.
        EditText name = field("Exact SQL Database Name", profileName(activeProfileId));
        new AlertDialog.Builder(this)
                .setCustomTitle(popupHeader("Database Settings", "Set the exact SQL Database Name of this database, or add another database with its name."))
                .setView(column(name))
                .setPositiveButton("Save Name", (d, w) -> {
                    String value = name.getText().toString();
                    // Blank input is refused, but the saved value keeps any spaces the user typed
                    // around the name.
                    if (value.trim().isEmpty()) { toast("Enter the SQL Database Name"); return; }
                    appPrefs.edit().putString("profile_name_" + activeProfileId, value).apply();
                    toast("SQL Database Name saved");
                })
                .setNeutralButton("Add Database", (d, w) -> {
                    String value = name.getText().toString();
                    if (value.trim().isEmpty()) { toast("Enter the SQL Database Name"); return; }
                    // A new id is one more than the largest existing id: ids "1,3" give 4, so gaps
                    // are not reused.
                    long id = 0;
                    for (String[] profile : profiles()) id = Math.max(id, Long.parseLong(profile[0]));
                    id++;
                    // The id is appended to the stored list and named in the same edit; the new
                    // profile is not opened.
                    appPrefs.edit().putString("profile_ids", appPrefs.getString("profile_ids", "1") + "," + id)
                            .putString("profile_name_" + id, value).apply();
                    toast("Database added: " + value);
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    // ---- Distributions --------------------------------------------------------------------

    private void chooseDistribution() {
        ArrayList<String[]> records = new ArrayList<>();
        // Records are {name, code}; the first entry pairs "All Distributions" with an empty code,
        // which selects no distribution.
        records.add(new String[]{"All Distributions", ""});
        records.addAll(distributions.list());
        // The choice replaces both the active code and name and refreshes the dashboard balance
        // under the new name.
        DistributionSelection.show(this, records, (name, code) -> {
            activeDistributionCode = code;
            activeDistributionName = name;
            dashboardBalance.refresh(name);
        });
    }

    private void showDistributionSettings() {
        StringBuilder current = new StringBuilder();
        // Each existing distribution is listed as "name  (code)", one per line.
        for (String[] row : distributions.list()) current.append(row[0]).append("  (").append(row[1]).append(")\n");
        TextView list = new TextView(this);
        list.setText(current.length() == 0 ? "No distributions yet." : current.toString().trim());
        EditText name = field("Distribution name", "");
        EditText code = field("Distribution code", "");
        new AlertDialog.Builder(this)
                .setCustomTitle(popupHeader("Distributions", "Add a distribution, or give the code of one to rename or delete it."))
                .setView(column(list, name, code))
                .setPositiveButton("Add", (d, w) -> {
                    String n = name.getText().toString().trim(), c = code.getText().toString().trim();
                    // Add needs both fields; the name must be unused, and a false from insert
                    // means the code is already taken.
                    if (n.isEmpty() || c.isEmpty()) toast("Enter the distribution name and code");
                    else if (distributions.nameExists(n, null)) toast("A distribution named " + n + " already exists");
                    else if (!distributions.insert(n, c)) toast("The code " + c + " is already used");
                    else toast("Distribution added: " + n);
                })
                .setNeutralButton("Rename", (d, w) -> {
                    String n = name.getText().toString().trim(), c = code.getText().toString().trim();
                    // Rename is keyed by code: the code field finds the distribution and the name
                    // field holds its new name.
                    if (n.isEmpty() || c.isEmpty()) toast("Enter the code and the new name");
                    else if (distributions.nameExists(n, c)) toast("A distribution named " + n + " already exists");
                    else if (!distributions.rename(c, n)) toast("No distribution has the code " + c);
                    else {
                        // Renaming the active distribution also updates the name the dashboard
                        // shows.
                        if (c.equals(activeDistributionCode)) { activeDistributionName = n; dashboardBalance.refresh(n); }
                        toast("Distribution renamed: " + n);
                    }
                })
                .setNegativeButton("Delete", (d, w) -> {
                    String c = code.getText().toString().trim();
                    // Delete uses only the code; the name field is ignored.
                    if (c.isEmpty() || !distributions.delete(c)) toast("No distribution has the code " + c);
                    else {
                        // When the active distribution is deleted, the dashboard falls back to all
                        // distributions.
                        if (c.equals(activeDistributionCode)) {
                            activeDistributionCode = "";
                            activeDistributionName = "All Distributions";
                            dashboardBalance.refresh(activeDistributionName);
                        }
                        toast("Distribution deleted");
                    }
                })
                .show();
    }

    // ---- Dashboard and menu ---------------------------------------------------------------

    void showDashboard() {
        // The dashboard is not part of the TBS-to-ledger path, so both return flags are cleared
        // before it shows.
        ledgerFromTbs = false;
        tbsHiddenForDetail = false;
        show(dashboardContainer, Screen.DASHBOARD);
        // Refreshes with the current distribution name each time, so balances reflect any sync or
        // distribution change since the dashboard was last visible.
        dashboardBalance.refresh(activeDistributionName);
    }

    void showMenu() {
        // The menu learns whether more than one profile exists and whether any distribution
        // exists, then gets one callback per action.
        DashboardMenu.show(this, profiles().size() > 1, !distributions.list().isEmpty(),
                this::showAdminOptions,
                () -> ChangePassword.show(this, content -> new AlertDialog.Builder(this).setView(content).show()),
                this::changeDatabase, this::chooseDistribution, this::showAccountSelection,
                this::openTbsSelection, this::showDashboard, this::logout);
    }

    private void showAdminOptions() {
        new AlertDialog.Builder(this)
                .setCustomTitle(popupHeader("QuaneFen - Admin", "Choose what to manage."))
                .setItems(new String[]{"Sync Database", "Database Settings", "Distributions"}, (d, which) -> {
                    // Items by index: 0 opens the sync panel, 1 the database settings, 2 the
                    // distributions.
                    if (which == 0) showServerIpDialog();
                    else if (which == 1) showDatabaseSettings();
                    else showDistributionSettings();
                })
                .setNegativeButton("Close", null)
                .show();
    }

    // ---- Back, rotation and the screen snapshot -------------------------------------------

    @Override
    public void onBackPressed() {
        // BackNavigation.resolve decides from these flags; tbsHiddenForDetail counts only away
        // from the ledger screen.
        boolean ledger = screen == Screen.LEDGER;
        switch (BackNavigation.resolve(screen == Screen.AUTH, ledger, ledgerFromTbs,
                screen == Screen.ACCOUNTS || screen == Screen.TBS, tbsHiddenForDetail && !ledger,
                screen == Screen.DASHBOARD)) {
            case IGNORE: return;
            // Both cases show the kept TBS view again instead of building a new one.
            case RETURN_TO_TBS:
            case RESTORE_TBS: restoreTbs(); return;
            case ACCOUNT_LIST: showAccountSelection(); return;
            case DASHBOARD: showDashboard(); return;
            case CONFIRM_EXIT: BackNavigation.confirmExit(this); return;
            // Any other outcome falls through to the platform's back handling.
            default: super.onBackPressed();
        }
    }

    /**
     * Redraws the screens whose column widths and header layout depend on orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // The ledger is redrawn only while it is visible, since renderLedger reads landscape() for
        // its widths.
        if (ledgerView != null && screen == Screen.LEDGER) renderLedger();
        // The TBS view is laid out again even when a ledger opened from it is on top, so it is
        // right when back returns to it.
        if (tbsView != null) {
            TbsZoom.orientation(this, landscape(), tbsView.findViewById(R.id.tbs_title), tbsView.findViewById(R.id.tbs_subtitle),
                    (LinearLayout) tbsView, tbsView.findViewById(R.id.tbs_search_row), tbsView.findViewById(R.id.tbs_pager),
                    tbsView.findViewById(R.id.tbs_page));
            renderTbs();
        }
    }

    /**
     * First element names the screen; the rest are what restore() needs to rebuild it.
     */
    private String[] snapshot() {
        switch (screen) {
            case DASHBOARD: return new String[]{"DASHBOARD"};
            case ACCOUNTS: return new String[]{"ACCOUNTS"};
            // The ledger's TBS origin is not stored, so restore reopens it as a plain ledger.
            case LEDGER: return new String[]{"LEDGER", ledgerCode, ledgerName, ledgerFrom, ledgerTo};
            // tbsChoice is set here because only showTbs, and restoreTbs after it, ever show the
            // TBS screen.
            case TBS: return new String[]{"TBS", tbsDate[0], tbsChoice[0], tbsChoice[1], tbsChoice[2], tbsChoice[3]};
            default: return null;
        }
    }

    private void restore(String[] snapshot) {
        // Reopens the saved profile, defaulting to 1, and shows the dashboard first so it exists
        // underneath and back can reach it.
        activateProfile(appPrefs.getLong("active_profile", 1));
        showDashboard();
        // Accounts, ledger and TBS are rebuilt from the store with the saved arguments, so their
        // rows are read again, not carried over.
        if ("ACCOUNTS".equals(snapshot[0])) showAccountSelection();
        else if ("LEDGER".equals(snapshot[0])) openLedger(snapshot[1], snapshot[2], snapshot[3], snapshot[4], false);
        else if ("TBS".equals(snapshot[0])) showTbs(snapshot[1], snapshot[2], snapshot[3], snapshot[4], snapshot[5]);
    }

    // ---- The admin sync screen ------------------------------------------------------------

    void showServerIpDialog() {
        // Each call builds a new panel whose constructor shows its dialog; the field keeps the
        // latest one for the file picker's result.
        syncPanel = new SyncPanel();
    }

    /** Enables the sync screen's controls for the current mode and flags. */
    static void refreshSyncControls(boolean[] busy, EditText address, Button connect, Button sync,
            Button save, Button scan, Button offline, Button online, Button phone, Button close,
            boolean[] net, boolean[] localFile, boolean[] rbs, boolean[] connected) {
        // Trimmed the same way as when connect() and sync() read it.
        String value = address.getText().toString().trim();
        // Online mode needs a valid backup link; the other two modes check the text as a local IP.
        boolean valid = net[0] ? SyncConnection.validBackupLink(value) : QrSync.validLocalIp(value);
        SyncButtonState.apply(connect, sync, save, scan, offline, online, phone, close, address,
                busy[0], net[0], localFile[0], rbs[0], connected[0], valid);
    }

    /**
     * The admin sync dialog: pick a mode, connect, then download and import a backup into the
     * active profile.
     */
    final class SyncPanel {
        /**
         * Holds the dialog's views; every control below is one of its fields.
         */
        final ServerConnectionScreen s = new ServerConnectionScreen(MainActivity.this);
        /**
         * One-element arrays, so the refresh runnable built next reads the same flags that the
         * panel and executor tasks change later.
         */
        final boolean[] busy = {false}, net = {false}, localFile = {false}, rbs = {false}, connected = {false};
        /**
         * Posted to the address view by post(), so the button states are worked out on the main
         * thread after each change.
         */
        final ServerIpDialogRunnable refresh = new ServerIpDialogRunnable(busy, s.address, s.connect, s.sync, s.save,
                s.scanQr, s.offline, s.online, s.phone, s.close, net, localFile, rbs, connected);
        /**
         * Not cancelable; only the close button dismisses it, and that also stops the camera.
         */
        final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this).setView(scrolling(s.panel)).setCancelable(false).create();
        /**
         * Key taken from a scanned PC QR code; mode changes clear it, and the PC download refuses
         * to start without it.
         */
        String token = "";
        /**
         * The scanner is hidden before the payload is handled, so the camera stops on the first
         * decoded code.
         */
        final BarcodeCallback qrCallback = result -> {
            hideCamera();
            scanned(result.getText());
        };

        SyncPanel() {
            // Three modes: a PC on the local network (false, false), an online link (true, false),
            // and a file on the phone (false, true).
            s.offline.setOnClickListener(v -> mode(false, false));
            s.online.setOnClickListener(v -> mode(true, false));
            s.phone.setOnClickListener(v -> mode(false, true));
            // Any change to the address, including one from mode() or a scan, drops the
            // connection, so Sync needs a fresh Connect.
            watch(s.address, () -> { connected[0] = false; post(); });
            // In online mode this button opens the download key screen; in the other modes it
            // starts the camera.
            s.scanQr.setOnClickListener(v -> { if (net[0]) openDownloadKey(); else startCamera(); });
            s.connect.setOnClickListener(v -> connect());
            s.sync.setOnClickListener(v -> sync());
            s.save.setOnClickListener(v -> {
                // Saved trimmed; switching to online mode reads it back into the address field.
                appPrefs.edit().putString("backup_link", s.address.getText().toString().trim()).apply();
                s.status.setText("Backup link saved");
            });
            s.close.setOnClickListener(v -> { hideCamera(); dialog.dismiss(); });
            // Starts in local PC mode, so the views are set before the dialog first shows.
            mode(false, false);
            dialog.show();
        }

        /**
         * View.post queues the refresh on the main thread, so it runs after the current change and
         * even when asked for from a background task.
         */
        void post() {
            s.address.post(refresh);
        }

        /**
         * Switches mode and resets everything tied to the previous one.
         */
        private void mode(boolean online, boolean phoneFile) {
            // The camera is stopped first, since a scan belongs only to local PC mode.
            hideCamera();
            net[0] = online;
            localFile[0] = phoneFile;
            connected[0] = false;
            token = "";
            s.heading.setText(online ? "Online Backup" : phoneFile ? "Backup File on this Phone" : "PC on the Local Network");
            s.label.setText(online ? "HTTPS backup link" : phoneFile ? "Connect opens the file picker" : "PC address (scan the PC's QR code)");
            // Online mode prefills the saved backup link; the other modes start empty, and the
            // watcher clears connected again either way.
            s.address.setText(online ? appPrefs.getString("backup_link", "") : "");
            s.status.setText("");
            post();
        }

        private void startCamera() {
            // Asks for the camera when permission is missing; the scan area is shown and the
            // scanner resumed in the same call either way.
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
            }
            s.qrArea.setVisibility(View.VISIBLE);
            // decodeSingle delivers one result to qrCallback and then stops decoding.
            s.camera.decodeSingle(qrCallback);
            s.camera.resume();
        }

        private void hideCamera() {
            // Pauses only when the scan area is visible, so mode changes and close can call this
            // freely.
            if (s.qrArea.getVisibility() == View.VISIBLE) {
                s.camera.pause();
                s.qrArea.setVisibility(View.GONE);
            }
        }

        private void scanned(String text) {
            // The -1 limit keeps trailing empty fields, so the field count QrSync.validPayload
            // checks matches the text; a null scan gives no fields.
            String[] fields = text == null ? new String[0] : text.trim().split("\\|", -1);
            if (!QrSync.validPayload(fields)) {
                s.status.setText("This QR code is not a QuaneFen sync code. Scan the code shown by the PC server.");
                return;
            }
            // Field 2 becomes the address and field 4 the token: "x|y|host|z|key" fills "host" and
            // keeps "key".
            s.address.setText(fields[2]);
            token = fields[4];
            s.status.setText("QR code accepted. Tap Connect.");
        }

        /**
         * Updates the stage, detail and bar from any thread.
         */
        private void progress(String stage, String detail, int percent) {
            mainHandler.post(() -> {
                s.stage.setText(stage);
                s.detail.setText(detail);
                // A negative percent leaves the bar as it is, which the byte counter relies on
                // when it sends -1.
                if (percent >= 0) s.bar.setProgress(percent);
            });
        }

        /** Runs work off the main thread with the controls disabled, then shows its result. */
        private void run(String stage, Work work) {
            // The busy flag and a refresh go out before the task starts, so the controls are
            // disabled while it runs.
            busy[0] = true;
            post();
            s.status.setText("");
            progress(stage, "", 0);
            executor.execute(() -> {
                String message;
                boolean ok;
                try {
                    message = work.run();
                    ok = true;
                } catch (Exception error) {
                    // The exception message, or its class text when the message is null, becomes
                    // the failure status.
                    message = error.getMessage() == null ? error.toString() : error.getMessage();
                    ok = false;
                }
                // Copied into final locals because the lambda below may only capture effectively
                // final variables.
                String result = message;
                boolean success = ok;
                mainHandler.post(() -> {
                    // Back on the main thread: busy is cleared, status and stage show the outcome,
                    // and the controls are refreshed.
                    busy[0] = false;
                    s.status.setText(result);
                    s.stage.setText(success ? "Done" : "Failed");
                    post();
                });
            });
        }

        /**
         * Checks the chosen source before Sync can download from it.
         */
        private void connect() {
            String address = s.address.getText().toString().trim();
            // Phone file mode opens the system document picker for any type; the pick reaches
            // loadPhoneFile through onActivityResult.
            if (localFile[0]) {
                Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                pick.addCategory(Intent.CATEGORY_OPENABLE);
                pick.setType("*/*");
                startActivityForResult(pick, PICK_BACKUP_REQUEST);
            } else if (net[0]) {
                run("Checking backup link...", () -> {
                    // verifyOnlineBackup signals failure by throwing, so connected is set only
                    // when it returns, and run() reports either case.
                    SyncConnection.verifyOnlineBackup(address);
                    connected[0] = true;
                    return "Backup link verified. Tap Sync to download.";
                });
            } else {
                run("Connecting to PC...", () -> {
                    // Sends the phone's manufacturer and model; a false answer becomes an
                    // IOException so run() shows a failure.
                    if (!SyncConnection.verifyLocalServer(address, Build.MANUFACTURER + " " + Build.MODEL)) {
                        throw new IOException("PC server not reachable at " + address);
                    }
                    connected[0] = true;
                    return "Connected to PC " + address + ". Tap Sync to download.";
                });
            }
        }

        /**
         * Downloads the backup for the current mode and imports it into the active profile's
         * store.
         */
        private void sync() {
            String address = s.address.getText().toString().trim();
            if (net[0]) {
                // The online backup is read as a stream and passed to importSqlite; the connection
                // is closed after the import, whatever happens.
                run("Downloading backup...", () -> {
                    HttpURLConnection connection = SyncConnection.openBackupConnection(SyncConnection.onlineDownloadUrl(address));
                    try (InputStream input = connection.getInputStream()) {
                        return loaded(importSqlite(input));
                    } finally {
                        connection.disconnect();
                    }
                });
            } else {
                // The token is copied before the task starts, so a later mode change cannot alter
                // it during the download.
                String pcToken = token;
                run("Downloading backup from PC...", () -> {
                    if (pcToken.isEmpty()) throw new IOException("Scan the PC's QR code first");
                    // The PC serves the backup over plain HTTP on port 8585, with the scanned
                    // token as a query parameter.
                    HttpURLConnection connection = (HttpURLConnection) new URL("http://" + address + ":8585/backup?token=" + pcToken).openConnection();
                    try {
                        connection.setConnectTimeout(SyncSettings.BACKUP_CONNECT_TIMEOUT_MS);
                        connection.setReadTimeout(SyncSettings.BACKUP_READ_TIMEOUT_MS);
                        // Any status other than 200 fails the run with that code in the message.
                        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            throw new IOException("PC server refused the download (HTTP " + connection.getResponseCode() + ")");
                        }
                        // A declared length above the limit is refused before reading; an unknown
                        // length of -1 passes here and is left to the byte counter.
                        if (connection.getContentLengthLong() > SyncSettings.MAX_COMPRESSED_BACKUP_BYTES) {
                            throw new IOException("Backup exceeds size limit");
                        }
                        // The spool reports its byte counts to bytes(); its JSON file is then
                        // imported, and try-with-resources closes the spool after the import or a
                        // failure.
                        try (BackupSpool spool = BackupSpool.fromConnection(MainActivity.this, connection, this::bytes)) {
                            return loaded(importJson(spool.jsonFile()));
                        }
                    } finally {
                        connection.disconnect();
                    }
                });
            }
        }

        /**
         * Imports a backup file picked on the phone through the same spool and JSON import as the
         * PC path.
         */
        void loadPhoneFile(Uri uri) {
            run("Reading backup file...", () -> {
                try (BackupSpool spool = BackupSpool.fromPhone(MainActivity.this, uri, this::bytes)) {
                    return loaded(importJson(spool.jsonFile()));
                }
            });
        }

        /**
         * Receives the compressed and expanded byte counts and enforces both size limits.
         */
        private void bytes(long compressed, long expanded) {
            // Throwing here ends the spool's work, and run() shows the message as a failed sync.
            if (compressed > SyncSettings.MAX_COMPRESSED_BACKUP_BYTES || expanded > SyncSettings.MAX_EXPANDED_BACKUP_BYTES) {
                throw new IllegalStateException("Backup exceeds size limit");
            }
            // The stage reads "Downloading" while nothing has been expanded and "Expanding" after;
            // -1 leaves the progress bar unchanged.
            progress(expanded == 0 ? "Downloading backup..." : "Expanding backup...",
                    NumberUtils.count(compressed) + " bytes received, " + NumberUtils.count(expanded) + " bytes expanded", -1);
        }

        /**
         * Runs the online download through the RBS server with a download key instead of a backup
         * link.
         */
        private void openDownloadKey() {
            // rbs stays true while this screen is open, and is cleared by its close callback or
            // after the download ends.
            rbs[0] = true;
            post();
            // The active profile's database name, the licence contact and the licence's backup
            // credential are sent with every request.
            String database = profileName(activeProfileId);
            String contact = licencePrefs.getString("contact", "");
            LicenceVerification licence = new LicenceVerification(licencePrefs);
            // The first callback opens a connection with an empty generation and a true flag; the
            // second downloads with the chosen key and generation through run().
            new DownloadKeyScreen(MainActivity.this, executor,
                    key -> RbsServerConnection.open(contact, licence.backupCredential(), database, key, "", true),
                    (key, generation) -> run("Downloading backup from RBS Server...", () -> {
                        HttpURLConnection connection = RbsServerConnection.open(contact, licence.backupCredential(), database, key, generation, false);
                        try (InputStream input = connection.getInputStream()) {
                            return loaded(importSqlite(input));
                        } finally {
                            connection.disconnect();
                            // Cleared in finally, so a failed download also leaves RBS mode.
                            rbs[0] = false;
                        }
                    }),
                    () -> { rbs[0] = false; post(); }).show();
        }

        /**
         * Imports a gzip SQLite backup straight into the active profile's database.
         */
        private int[] importSqlite(InputStream input) throws Exception {
            // Set for the length of the import so the database chooser can see that a sync is
            // running.
            syncRunning = true;
            try {
                // The store is closed before the importer writes the profile's database, whose
                // name is the profile id.
                store.close();
                return new DirectSqliteBackupImporter(MainActivity.this).importGzip(input, String.valueOf(activeProfileId),
                        profileName(activeProfileId), (message, percent) -> progress(message, "", percent));
            } finally {
                // Cleared in finally, so a failed import does not leave the flag set.
                syncRunning = false;
            }
        }

        /**
         * Reloads the imported data and builds the success message.
         */
        private String loaded(int[] counts) {
            // Posted because this runs on the executor, while the account list and dashboard
            // belong to the main thread.
            mainHandler.post(() -> {
                loadAccounts();
                if (dashboardBalance != null) dashboardBalance.invalidateAfterSync();
            });
            progress("Done", "", 100);
            // counts holds accounts first and ledger records second, as both import paths return
            // them.
            return "Sync complete: " + NumberUtils.count(counts[0]) + " accounts, " + NumberUtils.count(counts[1]) + " ledger records";
        }
    }

    /**
     * Work given to SyncPanel.run: its return value becomes the status line, and a thrown
     * exception's message becomes the failure text.
     */
    interface Work { String run() throws Exception; }

    /**
     * Streams a JSON backup into the active profile's store in one transaction. The identity is
     * checked before the commit, so a failed load leaves the old data.
     */
    int[] importJson(File json) throws Exception {
        // Set for the length of the import so the database chooser can see that a sync is running.
        syncRunning = true;
        SQLiteDatabase db = store.getWritableDatabase();
        // Every delete and insert below runs in this transaction; endTransaction in finally
        // commits only when setTransactionSuccessful was reached and otherwise rolls all of it
        // back.
        db.beginTransaction();
        try (JsonReader reader = new JsonReader(new InputStreamReader(new FileInputStream(json), StandardCharsets.UTF_8))) {
            // The four tables are emptied inside the transaction, so a failed import restores
            // them.
            for (String table : new String[]{"accounts", "ledger", "masters", "metadata"}) db.delete(table, null, null);
            JSONObject metadata = new JSONObject();
            int accountCount = 0, ledgerCount = 0;
            // Keys may come in any order; metadata is kept until the end because the identity
            // check needs it.
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if ("metadata".equals(name)) {
                    metadata = (JSONObject) readValue(reader);
                } else if ("accounts".equals(name) || "ledger".equals(name) || "ac".equals(name) || "an".equals(name)) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        JSONObject row = (JSONObject) readValue(reader);
                        if ("accounts".equals(name)) { store.insertAccount(db, row); accountCount++; }
                        else if ("ledger".equals(name)) { store.insertLedger(db, row); ledgerCount++; }
                        else store.insertMaster(db, name, row);
                    }
                    reader.endArray();
                } else {
                    // Unknown keys are skipped whole, nested content included.
                    reader.skipValue();
                }
            }
            reader.endObject();
            // A missing metadata object or name gives an empty string; a mismatch throws here,
            // before the commit, so the old data stays.
            DatabaseIdentity.validate(profileName(activeProfileId), metadata.optString("sql_database_name", ""));
            // A backup with no account rows is also refused and rolled back.
            if (accountCount < 1) throw new IOException("Backup has no accounts");
            // Each metadata entry is stored as a key and its string value; insertOrThrow fails the
            // import on a rejected row.
            for (Iterator<String> keys = metadata.keys(); keys.hasNext(); ) {
                String key = keys.next();
                ContentValues values = new ContentValues();
                values.put("key", key);
                values.put("value", metadata.optString(key));
                db.insertOrThrow("metadata", null, values);
            }
            db.setTransactionSuccessful();
            // Returned as {accounts, ledger rows}, the order loaded() expects.
            return new int[]{accountCount, ledgerCount};
        } finally {
            db.endTransaction();
            // Cleared even when the import fails.
            syncRunning = false;
        }
    }

    /**
     * Turns the next JSON value into org.json objects recursively, so each backup row arrives as
     * one JSONObject.
     */
    private static Object readValue(JsonReader reader) throws Exception {
        JsonToken token = reader.peek();
        if (token == JsonToken.BEGIN_OBJECT) {
            JSONObject object = new JSONObject();
            reader.beginObject();
            while (reader.hasNext()) object.put(reader.nextName(), readValue(reader));
            reader.endObject();
            return object;
        }
        if (token == JsonToken.BEGIN_ARRAY) {
            JSONArray array = new JSONArray();
            reader.beginArray();
            while (reader.hasNext()) array.put(readValue(reader));
            reader.endArray();
            return array;
        }
        if (token == JsonToken.NUMBER) {
            // Numbers are read as text: "12" becomes the Long 12, while "12.5" and "1e3" fail
            // parseLong and become the Doubles 12.5 and 1000.0.
            String number = reader.nextString();
            try { return Long.parseLong(number); } catch (NumberFormatException error) { return Double.parseDouble(number); }
        }
        if (token == JsonToken.BOOLEAN) return reader.nextBoolean();
        // JSON null becomes JSONObject.NULL, because putting a Java null into a JSONObject removes
        // the key instead of keeping it.
        if (token == JsonToken.NULL) { reader.nextNull(); return JSONObject.NULL; }
        // Strings, and any remaining token types, are read as text.
        return reader.nextString();
    }

    // ---- Account list, voice search and balance cards -------------------------------------

    void showAccountSelection() {
        // The account list is not part of the TBS-to-ledger path, so both flags are cleared.
        ledgerFromTbs = false;
        tbsHiddenForDetail = false;
        View view = inflate(R.layout.screen_account_selection);
        // Kept in a field so voice search results can be written into it.
        accountSearch = view.findViewById(R.id.ledger_account_search);
        LinearLayout list = view.findViewById(R.id.ledger_account_list);
        // Each render rebuilds the list from the in-memory accounts and the search text, one card
        // per match; plainText makes any message rows.
        Runnable render = () -> AccountSelection.renderCustomerList(accountSearch.getText().toString(), list, accounts,
                (code, name, mobile) -> addAccountCard(list, code, name, mobile), this::plainText);
        // Every edit of the search box rerenders the list.
        watch(accountSearch, render);
        // Speech results come back through onActivityResult into accountSearch.
        view.findViewById(R.id.ledger_account_mic).setOnClickListener(v -> voiceSearch.launch(VoiceSearch.VOICE_TARGET_ACCOUNTS));
        render.run();
        show(view, Screen.ACCOUNTS);
    }

    /**
     * A padded text row at the given size, optionally centred.
     */
    private TextView plainText(String value, int textSp, boolean centred) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(textSp);
        view.setPadding(dp(12), dp(10), dp(12), dp(10));
        if (centred) view.setGravity(Gravity.CENTER);
        return view;
    }

    private void addAccountCard(LinearLayout list, String code, String name, String mobile) {
        View card = getLayoutInflater().inflate(R.layout.row_account_selection, list, false);
        // The mobile line appears only when a mobile number is present.
        text(card, R.id.ledger_card_details, name + "\nCode: " + code + (mobile.isEmpty() ? "" : "\nMobile: " + mobile));
        // The balance is read only when the card's button is tapped, for the distribution active
        // at that moment, so long lists do not query every account.
        card.findViewById(R.id.ledger_card_show).setOnClickListener(v -> {
            card.findViewById(R.id.ledger_card_balance_row).setVisibility(View.VISIBLE);
            AccountBalance.renderAccountBalance(card.findViewById(R.id.ledger_card_balance), card.findViewById(R.id.ledger_card_days),
                    store.accountBalance(code, activeDistributionCode),
                    store.lastDebitDate(code, activeDistributionCode, DateUtils.todayIso()));
        });
        // Opens the date dialog for this account's ledger.
        card.findViewById(R.id.ledger_card_view).setOnClickListener(v -> showLedgerDates(code, name));
        list.addView(card);
    }

    // ---- Account ledger and its PDF -------------------------------------------------------

    private void pickDate(Button button, String[] date, Runnable changed) {
        // Expects date[0] as yyyy-MM-dd, and reads year, month and day by position.
        Calendar calendar = Calendar.getInstance();
        // Calendar months count from 0, so the month is lowered by one here and raised again when
        // the pick is formatted.
        calendar.set(Integer.parseInt(date[0].substring(0, 4)), Integer.parseInt(date[0].substring(5, 7)) - 1,
                Integer.parseInt(date[0].substring(8, 10)));
        new DatePickerDialog(this, (picker, year, month, day) -> {
            // Formatted with Locale.US so the digits stay ASCII; month index 2 becomes "03".
            date[0] = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day);
            button.setText(DateUtils.pakistanDateDashed(date[0]));
            changed.run();
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    /** Binds From and To buttons, starting at the first of this month and today. */
    private void bindRange(View view, int fromId, int toId, String[] from, String[] to, Runnable changed) {
        // from and to are one-element arrays, so each pick writes back into the caller's range and
        // runs its callback.
        Button fromButton = view.findViewById(fromId), toButton = view.findViewById(toId);
        fromButton.setText(DateUtils.pakistanDateDashed(from[0]));
        toButton.setText(DateUtils.pakistanDateDashed(to[0]));
        fromButton.setOnClickListener(v -> pickDate(fromButton, from, changed));
        toButton.setOnClickListener(v -> pickDate(toButton, to, changed));
    }

    private static String monthStart(String date) {
        // Keeps "yyyy-MM-" (eight characters) and adds "01": a yyyy-MM-dd date becomes the first
        // of its month.
        return date.substring(0, 8) + "01";
    }

    private String rangeRule() {
        // Message shown when LedgerDateSelection rejects a range.
        return "Choose 1 to " + AppSettings.MAXIMUM_LEDGER_DATE_RANGE_DAYS + " days, ending today or earlier.";
    }

    /**
     * Asks for a ledger range, defaulting to the first of this month through today.
     */
    void showLedgerDates(String code, String name) {
        View view = inflate(R.layout.dialog_ledger_date_filter);
        String[] from = {monthStart(DateUtils.todayIso())}, to = {DateUtils.todayIso()};
        text(view, R.id.ledger_date_limit_title, "Ledger range: up to " + AppSettings.MAXIMUM_LEDGER_DATE_RANGE_DAYS + " days");
        // Recounts the selected days after each pick.
        Runnable days = () -> text(view, R.id.ledger_date_range, "Selected days: " + DateUtils.ledgerSelectedDays(from[0], to[0]));
        bindRange(view, R.id.ledger_date_from, R.id.ledger_date_to, from, to, days);
        days.run();
        AlertDialog dialog = dialog(view);
        view.findViewById(R.id.ledger_date_cancel).setOnClickListener(v -> dialog.dismiss());
        // The complete ledger passes empty from and to, which openLedger's header shows as
        // "Complete Ledger".
        view.findViewById(R.id.ledger_date_complete).setOnClickListener(v -> { dialog.dismiss(); openLedger(code, name, "", "", false); });
        view.findViewById(R.id.ledger_date_action).setOnClickListener(v -> {
            // An invalid range keeps the dialog open and shows the rule.
            if (!LedgerDateSelection.valid(from[0], to[0])) { toast(rangeRule()); return; }
            dialog.dismiss();
            openLedger(code, name, from[0], to[0], false);
        });
    }

    /**
     * Loads a ledger range and builds its screen; fromTbs marks a ledger opened from a TBS row.
     */
    void openLedger(String code, String name, String from, String to, boolean fromTbs) {
        try {
            // Rows are read before any ledger field changes, so on a failure the toast shows and
            // the current screen and state stay as they were.
            ledgerRows = store.ledgerRange(code, activeDistributionCode, from, to);
        } catch (Exception error) {
            toast("Cannot read the ledger: " + error.getMessage());
            return;
        }
        ledgerCode = code;
        ledgerName = name;
        ledgerFrom = from;
        ledgerTo = to;
        // The balance before the range start, for the active distribution.
        ledgerOpening = store.openingBalance(code, activeDistributionCode, from);
        // prefix holds the running balance before each row, and filteredLedger hands it on for
        // each row's balance.
        ledgerPrefix = LedgerCalculation.prefix(ledgerRows, ledgerOpening);
        ledgerSide = "All";
        ledgerPage = 0;
        // Side filter, page and zoom start fresh for each ledger opened.
        ledgerZoom = 1f;
        View view = inflate(R.layout.screen_account_ledger);
        ledgerView = view;
        // Both dates empty reads "Complete Ledger"; an empty start with an end, as from a TBS row,
        // reads "Start to" that date.
        text(view, R.id.ledger_screen_header, name + "  (" + code + ")\n" + (from.isEmpty() && to.isEmpty() ? "Complete Ledger"
                : (from.isEmpty() ? "Start" : DateUtils.pakistanDateDashed(from)) + " to " + DateUtils.pakistanDateDashed(to)));
        // Each search edit goes back to the first page and rerenders.
        watch(view.findViewById(R.id.ledger_screen_search), () -> { ledgerPage = 0; renderLedger(); });
        Button side = view.findViewById(R.id.ledger_screen_side);
        side.setOnClickListener(v -> {
            // Cycles All, DR, CR and back to All, returning to the first page each time.
            ledgerSide = "All".equals(ledgerSide) ? "DR" : "DR".equals(ledgerSide) ? "CR" : "All";
            side.setText(ledgerSide);
            ledgerPage = 0;
            renderLedger();
        });
        // First, previous, next and last, by index; previous and next may step out of range, which
        // renderLedger clamps.
        int[] pager = {R.id.ledger_screen_first, R.id.ledger_screen_previous, R.id.ledger_screen_next, R.id.ledger_screen_last};
        for (int i = 0; i < pager.length; i++) {
            int action = i;
            view.findViewById(pager[i]).setOnClickListener(v -> {
                int size = filteredLedger().rows.size();
                // The last page is worked out from the filtered row count, not from all rows.
                ledgerPage = action == 0 ? 0 : action == 1 ? ledgerPage - 1 : action == 2 ? ledgerPage + 1 : LedgerPagination.lastPage(size);
                renderLedger();
            });
        }
        view.findViewById(R.id.ledger_screen_share).setOnClickListener(v -> showLedgerPdfDates());
        // A pinch over the table changes only the zoom of the cells already drawn, without
        // rebuilding them.
        pinch(Screen.LEDGER, view.findViewById(R.id.ledger_screen_horizontal), factor -> {
            ledgerZoom = TbsZoom.next(ledgerZoom, factor);
            LedgerZoom.updateVisibleLedgerZoom(view.findViewById(R.id.ledger_screen_table), view.findViewById(R.id.ledger_screen_fixed), ledgerZoom, this);
        });
        // Set before show() so back navigation knows whether to return to the TBS.
        ledgerFromTbs = fromTbs;
        show(view, Screen.LEDGER);
        renderLedger();
    }

    /**
     * Needs ledgerView, because the search text is read from the ledger screen itself.
     */
    LedgerFilters.Result filteredLedger() {
        String search = ((EditText) ledgerView.findViewById(R.id.ledger_screen_search)).getText().toString();
        return LedgerFilters.apply(ledgerRows, ledgerPrefix, ledgerOpening, ledgerSide, search);
    }

    /** The cells of each shown row for the given columns, with the balance after the row. */
    private ArrayList<String[]> ledgerCells(LedgerFilters.Result result, List<ReportColumn> columns, int start, int end) {
        ArrayList<String[]> cells = new ArrayList<>();
        for (int i = start; i < end; i++) {
            JSONObject row = result.rows.get(i);
            // Amounts and text fields are looked up under several key spellings, since backup rows
            // may name them differently.
            double debit = LedgerCalculation.amount(row, "debit", "Debit");
            double credit = LedgerCalculation.amount(row, "credit", "Credit");
            // Zero amounts show as blank cells, and the balance column is prefix[i] plus debit
            // minus credit: 500 before a debit of 200 gives 700.
            cells.add(LedgerColumnSettings.screenValues(columns,
                    DateUtils.pakistanDateDashed(LedgerCalculation.val(row, "date", "Date")),
                    LedgerCalculation.val(row, "inv", "INV#", "invNo", "invoice"),
                    LedgerCalculation.val(row, "ref", "REF", "reference"),
                    LedgerCalculation.val(row, "description", "desc", "narration"),
                    debit == 0 ? "" : NumberUtils.money(debit), credit == 0 ? "" : NumberUtils.money(credit),
                    NumberUtils.balanceWithSide(result.prefix[i] + debit - credit)));
        }
        return cells;
    }

    /**
     * Rebuilds the headers and the current page's rows.
     */
    void renderLedger() {
        View view = ledgerView;
        LedgerFilters.Result result = filteredLedger();
        List<ReportColumn> columns = LedgerColumnSettings.screenColumns();
        int[] widths = LedgerColumnSettings.screenWidths(landscape());
        LinearLayout fixed = view.findViewById(R.id.ledger_screen_fixed);
        LinearLayout table = view.findViewById(R.id.ledger_screen_table);
        // Both containers are emptied, so each render draws from scratch.
        fixed.removeAllViews();
        table.removeAllViews();
        for (int i = 0; i < columns.size(); i++) {
            TextView cell = (TextView) getLayoutInflater().inflate(R.layout.row_ledger_header, fixed, false);
            cell.setText(columns.get(i).heading);
            // Header widths are in dp and depend on orientation; row cells use the same array so
            // columns line up.
            fixed.addView(cell, new LinearLayout.LayoutParams(dp(widths[i]), ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // Clamped before use, so the pager buttons and filter changes can leave any value behind.
        ledgerPage = LedgerPagination.clamp(ledgerPage, result.rows.size());
        // The opening balance row appears only on the first page.
        if (ledgerPage == 0) ledgerRow(table, LedgerColumnSettings.openingValues(columns, NumberUtils.balanceWithSide(ledgerOpening)), widths);
        // With P rows per page, page index 2 covers rows 2P to 3P−1, cut off at the row count.
        int start = ledgerPage * AppSettings.LEDGER_DISPLAY_RECORD_PER_PAGE;
        int end = Math.min(result.rows.size(), start + AppSettings.LEDGER_DISPLAY_RECORD_PER_PAGE);
        for (String[] cells : ledgerCells(result, columns, start, end)) ledgerRow(table, cells, widths);
        // Shown counting from 1, while ledgerPage counts from 0.
        text(view, R.id.ledger_screen_page, "Page " + (ledgerPage + 1) + " of " + LedgerPagination.pageCount(result.rows.size()));
        // Reapplies the current zoom to the newly drawn cells.
        LedgerZoom.updateVisibleLedgerZoom(table, fixed, ledgerZoom, this);
    }

    private void ledgerRow(LinearLayout table, String[] cells, int[] widths) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < cells.length; i++) {
            TextView cell = (TextView) getLayoutInflater().inflate(R.layout.row_ledger_transaction, row, false);
            cell.setText(cells[i]);
            // Cell i takes width i, so a row must not have more cells than the widths array.
            row.addView(cell, new LinearLayout.LayoutParams(dp(widths[i]), ViewGroup.LayoutParams.MATCH_PARENT));
        }
        table.addView(row);
    }

    /**
     * Receives each pinch step's scale factor.
     */
    interface Zoom { void scale(float factor); }

    /** The screen's table zooms on a two-finger pinch over it, whichever view would take the touch. */
    private void pinch(Screen owner, View target, Zoom zoom) {
        // The detector is kept as the view's tag, where dispatchTouchEvent picks it up.
        target.setTag(new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector gesture) {
                zoom.scale(gesture.getScaleFactor());
                return true;
            }
        }));
        // Replaces any earlier area for that screen, so the latest ledger or TBS view takes the
        // pinch.
        pinchAreas.put(owner, target);
    }

    /**
     * Sends two-finger gestures over the current screen's table to its detector, before any child
     * view can claim them.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        View area = pinchAreas.get(screen);
        // A pinch starts only on a second finger going down, when the first finger is inside the
        // area's bounds in the window and no pinch is running.
        if (pinching == null && area != null && event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            int[] at = new int[2];
            area.getLocationInWindow(at);
            if (event.getX(0) >= at[0] && event.getX(0) < at[0] + area.getWidth() && event.getY(0) >= at[1] && event.getY(0) < at[1] + area.getHeight()) {
                pinching = (ScaleGestureDetector) area.getTag();
                // A cancel copy goes through the normal hierarchy, so scroll views and buttons
                // drop the gesture they began with the first finger; the copy is then recycled.
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
            }
        }
        if (pinching == null) return super.dispatchTouchEvent(event);
        // While a pinch runs, every event goes to the detector and none to the views, until the
        // last finger lifts or the gesture is cancelled.
        pinching.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) pinching = null;
        return true;
    }

    /**
     * Asks for the PDF range, defaulting to the screen's own range.
     */
    private void showLedgerPdfDates() {
        View view = inflate(R.layout.dialog_ledger_pdf_filter);
        // A complete ledger on screen has no dates, so the PDF range defaults to the first of this
        // month through today.
        String[] to = {ledgerTo.isEmpty() ? DateUtils.todayIso() : ledgerTo}, from = {ledgerFrom.isEmpty() ? monthStart(to[0]) : ledgerFrom};
        bindRange(view, R.id.ledger_pdf_from, R.id.ledger_pdf_to, from, to, () -> { });
        AlertDialog dialog = dialog(view);
        view.findViewById(R.id.ledger_pdf_cancel).setOnClickListener(v -> dialog.dismiss());
        // Complete exports the full ledger with empty dates, as on screen.
        view.findViewById(R.id.ledger_pdf_complete).setOnClickListener(v -> { dialog.dismiss(); exportLedgerPdf("", ""); });
        view.findViewById(R.id.ledger_pdf_action).setOnClickListener(v -> {
            // An invalid range keeps the dialog open and shows the rule.
            if (!LedgerDateSelection.valid(from[0], to[0])) { toast(rangeRule()); return; }
            dialog.dismiss();
            exportLedgerPdf(from[0], to[0]);
        });
    }

    private void exportLedgerPdf(String from, String to) {
        // open returns null while another export holds the progress dialog, so exports never
        // overlap.
        PdfExportProgress progress = PdfExportProgress.open(this, "Exporting Ledger PDF");
        if (progress == null) { toast("Another PDF export is still running"); return; }
        // Screen values are copied on the main thread before the task, so later changes on screen
        // do not affect this export.
        String code = ledgerCode, name = ledgerName, side = ledgerSide, distribution = activeDistributionCode;
        String search = ((EditText) ledgerView.findViewById(R.id.ledger_screen_search)).getText().toString();
        executor.execute(() -> {
            try {
                // Rows are read again for the PDF range, which may differ from the range on
                // screen.
                ArrayList<JSONObject> rows = store.ledgerRange(code, distribution, from, to);
                double opening = store.openingBalance(code, distribution, from);
                // The same side and search filters as the screen are applied to these rows.
                LedgerFilters.Result result = LedgerFilters.apply(rows, LedgerCalculation.prefix(rows, opening), opening, side, search);
                List<ReportColumn> columns = LedgerColumnSettings.pdfColumns();
                // The cells use the PDF column list; the closing balance is the prefix entry after
                // the last filtered row.
                File file = LedgerPdfReport.create(this, code, name, from, to, progress,
                        ledgerCells(result, columns, 0, result.rows.size()), columns,
                        result.prefix[result.rows.size()], side, profileName(activeProfileId), activeDistributionName);
                // The share sheet opens only once the progress dialog completes.
                runOnUiThread(() -> progress.complete(() -> sharePdf(file)));
            } catch (Exception error) {
                // On failure the progress dialog closes and the error is shown.
                runOnUiThread(() -> { progress.dismiss(); pdfFailed(error); });
            }
        });
    }

    /**
     * Shows the failure's message in a dialog.
     */
    private void pdfFailed(Exception error) {
        new AlertDialog.Builder(this).setTitle("PDF export failed").setMessage(error.getMessage()).setPositiveButton("OK", null).show();
    }

    void sharePdf(File file) {
        // The file is shared through FileProvider under FILE_PROVIDER, so the receiving app gets a
        // content URI instead of a file path.
        Uri uri = FileProvider.getUriForFile(this, FILE_PROVIDER, file);
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("application/pdf");
        send.putExtra(Intent.EXTRA_STREAM, uri);
        // Without this flag the receiving app could not read the URI.
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(send, "Share PDF"));
    }

    // ---- Trial Balance Sheet --------------------------------------------------------------

    private String masterJson(String table) {
        // Returns null without a database file or on a read error; otherwise a JSON array text
        // built from the first column of each row.
        if (!storeExists()) return null;
        JSONArray rows = new JSONArray();
        try (Cursor c = store.tbsMasters(table)) {
            while (c.moveToNext()) rows.put(new JSONObject(c.getString(0)));
        } catch (Exception error) {
            return null;
        }
        return rows.toString();
    }

    /**
     * Maps each lower-cased code to its name, for the labels of TBS entries.
     */
    private static Map<String, String> labels(ArrayList<String> names, ArrayList<String> codes) {
        Map<String, String> labels = new HashMap<>();
        // Starts at 1 to skip the "All" entry with its empty code; Locale.ROOT keeps lower-casing
        // free of locale rules such as the Turkish dotless i.
        for (int i = 1; i < codes.size(); i++) labels.put(codes.get(i).toLowerCase(Locale.ROOT), names.get(i));
        return labels;
    }

    private ArrayList<String>[] masters() {
        // Returns four parallel lists: type names, type codes, area names and area codes.
        @SuppressWarnings("unchecked")
        ArrayList<String>[] lists = new ArrayList[]{new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>()};
        // Index 0 of each pair is the "All" choice with an empty code, which labels() skips.
        lists[0].add("All");
        lists[1].add("");
        lists[2].add("All");
        lists[3].add("");
        try {
            // "ac" fills the account types and "an" the city areas; on a failure the placeholders
            // and anything added so far stay.
            TbsSelection.masterOptions(masterJson("ac"), lists[0], lists[1]);
            TbsSelection.masterOptions(masterJson("an"), lists[2], lists[3]);
        } catch (Exception error) {
            toast("Cannot read account types and city areas: " + error.getMessage());
        }
        return lists;
    }

    /**
     * Shows the TBS filter dialog and opens the chosen TBS.
     */
    void openTbsSelection() {
        // Defaults to today only the first time; later the last date shown is kept.
        if (tbsDate[0].isEmpty()) tbsDate[0] = DateUtils.todayIso();
        ArrayList<String>[] lists = masters();
        LinearLayout panel = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_tbs_filters, null);
        // The date callback runs pickDate with a throwaway button and passes the pick back as ISO
        // and display text; confirming opens showTbs.
        TbsSelection.show(this, panel, tbsDate, lists[0], lists[1], lists[2], lists[3], (selectedIso, result) -> {
            Button target = new Button(this);
            String[] date = {selectedIso};
            pickDate(target, date, () -> result.accept(date[0], DateUtils.pakistanDateDashed(date[0])));
        }, this::showTbs);
    }

    /**
     * Builds the Trial Balance Sheet for a date, type and area, and shows it.
     */
    void showTbs(String date, String typeCode, String areaCode, String typeName, String areaName) {
        // Kept for snapshot() and the PDF header.
        tbsDate[0] = date;
        tbsChoice = new String[]{typeCode, areaCode, typeName, areaName};
        ArrayList<String>[] lists = masters();
        // Masters are read again, so the labels match the current store.
        Map<String, String> typeLabels = labels(lists[0], lists[1]), areaLabels = labels(lists[2], lists[3]);
        ArrayList<JSONObject> selected = new ArrayList<>();
        Set<String> keys = new HashSet<>();
        // Picks the accounts matching the type and area codes from the in-memory accounts.
        TbsCalculation.selectAccounts(accounts, typeCode, areaCode, selected, keys);
        Map<String, Double> totals = new HashMap<>();
        // Balances come from the store for the active distribution as of the date, keyed by
        // customer; without a database file every total is missing.
        if (storeExists()) {
            try (Cursor c = store.tbsBalances(activeDistributionCode, date)) {
                while (c.moveToNext()) totals.put(TbsCalculation.customerKey(c.getString(0)), c.getDouble(1));
            }
        }
        tbsEntries.clear();
        // One entry per selected account, with its total and its type and area labels.
        for (JSONObject account : selected) tbsEntries.add(TbsCalculation.entry(account, totals, typeLabels, areaLabels));
        tbsFilter = "All DC";
        tbsPage = 0;
        tbsZoom = 1f;
        View view = inflate(R.layout.screen_tbs);
        tbsView = view;
        text(view, R.id.tbs_subtitle, "As of " + DateUtils.pakistanDateDashed(date) + "  |  Type: " + typeName
                + "  |  Area: " + areaName + "  |  " + activeDistributionName);
        tbsSearch = view.findViewById(R.id.tbs_search);
        // Each search edit goes back to the first page and refilters.
        watch(tbsSearch, () -> { tbsPage = 0; rebuildTbs(); });
        Button side = view.findViewById(R.id.tbs_side);
        side.setOnClickListener(v -> {
            // Cycles All DC, DR, CR, Zero and back to All DC, returning to the first page each
            // time.
            tbsFilter = "All DC".equals(tbsFilter) ? "DR" : "DR".equals(tbsFilter) ? "CR" : "CR".equals(tbsFilter) ? "Zero" : "All DC";
            side.setText(tbsFilter);
            tbsPage = 0;
            rebuildTbs();
        });
        view.findViewById(R.id.tbs_mic).setOnClickListener(v -> voiceSearch.launch(VoiceSearch.VOICE_TARGET_TBS));
        int[] pager = {R.id.tbs_nav_0, R.id.tbs_nav_1, R.id.tbs_nav_2, R.id.tbs_nav_3};
        for (int i = 0; i < pager.length; i++) {
            int action = i;
            // Buttons 0 to 3 page through tbsVisible by index via TbsPagination.navigate.
            view.findViewById(pager[i]).setOnClickListener(v -> { tbsPage = TbsPagination.navigate(tbsPage, tbsVisible.size(), action); renderTbs(); });
        }
        // Button 4 exports the visible entries as a PDF.
        view.findViewById(R.id.tbs_nav_4).setOnClickListener(v -> exportTbsPdf());
        pinch(Screen.TBS, view.findViewById(R.id.tbs_horizontal), factor -> {
            tbsZoom = TbsZoom.next(tbsZoom, factor);
            TbsZoom.updateVisibleTbsZoom(this, view.findViewById(R.id.tbs_header), view.findViewById(R.id.tbs_rows),
                    TbsColumnSettings.screenWidths(landscape(), tbsFilter), tbsZoom);
        });
        // Lays out the header for the current orientation before the view is shown.
        TbsZoom.orientation(this, landscape(), view.findViewById(R.id.tbs_title), view.findViewById(R.id.tbs_subtitle),
                (LinearLayout) view, view.findViewById(R.id.tbs_search_row), view.findViewById(R.id.tbs_pager), view.findViewById(R.id.tbs_page));
        tbsHiddenForDetail = false;
        ledgerFromTbs = false;
        show(view, Screen.TBS);
        // Filters and draws the first page after the view is on screen.
        rebuildTbs();
    }

    /**
     * Refilters the entries into tbsVisible, then redraws.
     */
    private void rebuildTbs() {
        TbsFilters.rebuild(tbsEntries, tbsVisible, tbsSearch.getText().toString(), tbsFilter);
        // Pulls the page back to the last one when the filter shrank the list: with 3 pages, page
        // 5 becomes 2.
        tbsPage = Math.min(tbsPage, TbsPagination.pageCount(tbsVisible.size()) - 1);
        renderTbs();
    }

    /**
     * Draws the current page; tapping a row asks whether to open its ledger.
     */
    private void renderTbs() {
        TbsTable.render(this, tbsView.findViewById(R.id.tbs_header), tbsView.findViewById(R.id.tbs_rows), tbsView.findViewById(R.id.tbs_page),
                TbsColumnSettings.screenWidths(landscape(), tbsFilter), tbsFilter, tbsPage, tbsVisible, tbsZoom, this::confirmTbsLedger);
    }

    private void confirmTbsLedger(TbsEntry entry) {
        View view = inflate(R.layout.dialog_tbs_view_ledger);
        text(view, R.id.tbs_account, entry.name + "  (" + entry.id + ")");
        AlertDialog dialog = dialog(view);
        view.findViewById(R.id.tbs_view_cancel).setOnClickListener(v -> dialog.dismiss());
        view.findViewById(R.id.tbs_view_confirm).setOnClickListener(v -> {
            dialog.dismiss();
            // Set before the ledger opens so back returns to this kept TBS view.
            tbsHiddenForDetail = true;
            // The ledger runs from the start through the TBS date, matching the balance shown in
            // the row.
            openLedger(entry.id, entry.name, "", tbsDate[0], true);
        });
    }

    /**
     * Shows the kept TBS view again without rebuilding its entries, redrawn for the current
     * orientation.
     */
    private void restoreTbs() {
        tbsHiddenForDetail = false;
        ledgerFromTbs = false;
        show(tbsView, Screen.TBS);
        renderTbs();
    }

    /**
     * Exports the filtered entries as a PDF and then shares it.
     */
    private void exportTbsPdf() {
        PdfExportProgress progress = PdfExportProgress.open(this, "Exporting TBS PDF");
        if (progress == null) { toast("Another PDF export is still running"); return; }
        ArrayList<TrialBalancePdfReport.Entry> entries = new ArrayList<>();
        // Copied from the visible list on the main thread, so the PDF follows the current search
        // and side filter and is unaffected by later changes.
        for (TbsEntry e : tbsVisible) entries.add(new TrialBalancePdfReport.Entry(e.id, e.name, e.balance, e.type, e.area, e.contact));
        String database = profileName(activeProfileId), date = tbsDate[0], filter = tbsFilter;
        // The database name, filter and date go into the file name, with the date's dashes turned
        // into underscores: yyyy-MM-dd becomes yyyy_MM_dd.
        String fileName = "TBS_" + PdfCommon.filenamePart(database) + "_" + PdfCommon.filenamePart(filter) + "_" + date.replace('-', '_') + ".pdf";
        executor.execute(() -> {
            try {
                // Built on the executor; the type and area names come from the current TBS choice.
                File file = new TrialBalancePdfReport(this).create(entries, filter, date, activeDistributionName, database,
                        tbsChoice[2], tbsChoice[3], fileName, progress);
                // The share sheet opens only once the progress dialog completes; on failure the
                // dialog closes and the error shows.
                runOnUiThread(() -> progress.complete(() -> sharePdf(file)));
            } catch (Exception error) {
                runOnUiThread(() -> { progress.dismiss(); pdfFailed(error); });
            }
        });
    }
}
