/*
 * Shows a dialog that cannot be cancelled by back press or outside taps. It takes an eight-digit
 * Download Key, checks it in the background, then passes the key and the server's generation id to
 * the Proceed callback. show builds and wires the views. Editing resets the status, and the main
 * button runs verifyKey until a key is accepted, after which the same button proceeds. The busy,
 * accepted and proceeded flags change only on the UI thread, and refresh derives the button and
 * input state from them. Every dismissal other than Proceed runs the cancel callback.
 */
package com.quanefen.offlinesync.sync;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quanefen.offlinesync.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

public final class DownloadKeyScreen {

    /**
     * Receives the key as typed and the 32 hex digits that followed "OK " in the server's reply.
     */
    public interface Proceed {
        void accept(String key, String generation);
    }

    /**
     * Opens a request for the given key; verifyKey reads its first line and disconnects it, so the
     * returned connection must still be readable.
     */
    public interface Connection {
        HttpURLConnection open(String key) throws Exception;
    }

    private final Activity activity;
    private final Executor executor;
    private final Connection connection;
    private final Proceed proceed;
    private final Runnable cancel;
    private Dialog dialog;
    private EditText input;
    private TextView status;
    private TextView symbol;
    private Button verify;
    private Button cancelButton;
    private ProgressBar progress;
    /**
     * busy covers a running verification; accepted means the last one succeeded and locks the
     * input; proceeded is set just before a Proceed dismissal.
     */
    private boolean busy;
    private boolean accepted;
    private boolean proceeded;
    /**
     * Overwritten each time a verification completes, with the text after "OK " on success.
     */
    private String generation = "";

    public DownloadKeyScreen(Activity activity, Executor executor, Connection connection,
                      Proceed proceed, Runnable cancel) {
        this.activity = activity;
        this.executor = executor;
        this.connection = connection;
        this.proceed = proceed;
        this.cancel = cancel;
    }

    public void show() {
        dialog = new Dialog(activity,
                android.R.style.Theme_Material_Light_Dialog_NoActionBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.screen_download_key);
        // The only exits are the Cancel button and Proceed, and both go through dismiss.
        dialog.setCancelable(false);

        // All view fields are assigned here, so show must run before refresh or verifyKey touch
        // them.
        input = dialog.findViewById(R.id.download_key_input);
        status = dialog.findViewById(R.id.download_key_status);
        symbol = dialog.findViewById(R.id.download_key_symbol);
        verify = dialog.findViewById(R.id.download_key_verify);
        cancelButton = dialog.findViewById(R.id.download_key_cancel);
        progress = dialog.findViewById(R.id.download_key_progress);

        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Edits during a verification or after acceptance are ignored; otherwise any edit
                // clears the previous result message and icon.
                if (busy || accepted) return;
                symbol.setVisibility(View.GONE);
                status.setTextColor(0xFF435D75);
                status.setText("Enter the latest Download Key provided by your business owner.");
                refresh();
            }
            @Override public void afterTextChanged(Editable editable) { }
        });
        verify.setOnClickListener(v -> {
            // When accepted, the button means Proceed: proceeded is set before dismiss so the
            // dismiss listener skips cancel, and the key is read while the input still exists.
            if (accepted) {
                proceeded = true;
                String key = input.getText().toString();
                dialog.dismiss();
                proceed.accept(key, generation);
            } else verifyKey();
        });
        cancelButton.setOnClickListener(v -> dialog.dismiss());
        // Runs for every dismissal, including the Cancel button, so cancel runs unless Proceed set
        // proceeded first.
        dialog.setOnDismissListener(d -> {
            if (!proceeded) cancel.run();
        });

        Window window = dialog.getWindow();
        if (window != null) {
            // Keep the key out of screenshots and the recent-apps preview.
            window.addFlags(
                    WindowManager.LayoutParams.FLAG_SECURE);
            // The keyboard stays hidden when the dialog opens, and the layout resizes if it is
            // later shown.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        refresh();
        dialog.show();
        // Background, gravity and size are applied after show; the size is 95% of screen width by
        // 86% of height, so 1080x2400 pixels gives 1026x2064.
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setGravity(Gravity.CENTER);
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            window.setLayout((int) (metrics.widthPixels * 0.95f),
                    (int) (metrics.heightPixels * 0.86f));
        }
    }

    private void refresh() {
        // Verify is enabled only when idle and either already accepted or holding exactly eight
        // digits: "1234567" and "12345678a" leave it disabled, while "12345678" enables it.
        boolean valid = !busy && (accepted || input.getText().toString().matches("[0-9]{8}"));
        verify.setEnabled(valid);
        verify.setAlpha(valid ? 1f : .45f);
        input.setEnabled(!busy && !accepted);
        progress.setVisibility(busy ? View.VISIBLE : View.GONE);
        verify.setText(busy ? "Verifying..." : accepted ? "Proceed" : "Verify Key");
        verify.setBackgroundResource(accepted
                ? R.drawable.bg_download_key_proceed
                : R.drawable.bg_download_key_verify);
    }

    private void verifyKey() {
        // Repeats the button guards, because a call can arrive while the button state is stale.
        if (busy || accepted) return;
        String key = input.getText().toString();
        if (!key.matches("[0-9]{8}")) return;
        busy = true;

        symbol.setVisibility(View.GONE);
        status.setTextColor(0xFF435D75);
        status.setText("Verifying Download Key...");
        refresh();
        InputMethodManager imm =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        // The request runs on the supplied executor; results are copied into effectively final
        // locals and applied on the UI thread.
        executor.execute(() -> {
            HttpURLConnection conn = null;
            String error = null;
            String acceptedGeneration = "";
            try {
                conn = connection.open(key);
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                        conn.getInputStream(), StandardCharsets.UTF_8))) {
                    // Expected reply: "OK " followed by a 32-digit hex generation id.
                    String line = reader.readLine();
                    // A missing first line, or any other text, counts as failure; for a match,
                    // substring(3) drops "OK " and keeps the 32 hex digits.
                    if (line == null || !line.matches("OK [a-f0-9]{32}"))
                        throw new IOException("Unexpected server response");
                    acceptedGeneration = line.substring(3);
                }
            } catch (Exception e) {
                // An exception's own message is shown to the user; a fixed text is shown only when
                // the message is null.
                error = e.getMessage() == null ? "Unable to verify Download Key" : e.getMessage();
            } finally {
                // Disconnects whether the request succeeded or failed.
                if (conn != null) conn.disconnect();
            }
            String reason = error;
            String verifiedGeneration = acceptedGeneration;
            activity.runOnUiThread(() -> {
                // Drops the result if the activity is ending or the dialog was closed during the
                // request, so views of a closed dialog are never updated.
                if (activity.isFinishing() || activity.isDestroyed() || !dialog.isShowing())
                    return;
                busy = false;
                // A null reason means success; accepted then makes refresh show Proceed and lock
                // the input.
                accepted = reason == null;
                generation = verifiedGeneration;
                int color = accepted ? 0xFF21864B : 0xFFB33232;
                symbol.setVisibility(View.VISIBLE);
                symbol.setTextColor(color);
                symbol.setText(accepted ? "✓" : "⚠");
                status.setTextColor(color);
                status.setText(accepted
                        ? "Congratulations!\nDownload Key Verified Successfully\nYour backup is ready for synchronization."
                        : reason);
                refresh();
            });
        });
    }
}
