/*
 * Shows a modal progress dialog for PDF exports and keeps at most one on screen through the static
 * active field. A worker calls begin, then records as rows finish, then finalizing, and each call
 * posts a render to the UI thread. render does nothing once the dialog is closed or hidden.
 * complete shows 100 percent, then after a short delay dismisses the dialog and runs the caller's
 * follow-up.
 */
package com.quanefen.offlinesync.pdf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quanefen.offlinesync.R;
import com.quanefen.offlinesync.common.NumberUtils;

public final class PdfExportProgress {
    private final Activity activity;
    private final Dialog dialog;
    private final ProgressBar bar;
    private final ProgressBar ring;
    private int total;
    private int lastCount;
    private long lastUpdate;
    private boolean closed;
    private static PdfExportProgress active;

    public static PdfExportProgress open(Activity activity, String title) {
        // Returns null while another export dialog is still showing, so callers must handle a
        // refused open.
        if (active != null && active.dialog.isShowing()) return null;
        active = new PdfExportProgress(activity, title);
        return active;
    }

    private PdfExportProgress(Activity activity, String title) {
        this.activity = activity;
        this.dialog = new Dialog(activity);
        this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.dialog.setContentView(R.layout.dialog_pdf_export_progress);
        // Back press and outside touches cannot cancel the dialog; only dismiss closes it.
        this.dialog.setCancelable(false);
        this.dialog.setCanceledOnTouchOutside(false);
        bar = dialog.findViewById(R.id.pdf_export_bar);
        ring = dialog.findViewById(R.id.pdf_export_ring);
        text(R.id.pdf_export_title, title);
        bar.setIndeterminate(true);
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.CENTER);
            float density = activity.getResources().getDisplayMetrics().density;
            int horizontalMargin = (int) (32 * density);
            int verticalMargin = (int) (48 * density);
            int maxWidth = (int) (390 * density);
            int maxHeight = (int) (680 * density);
            // The window fills the screen less 32 dp across and 48 dp down, capped at 390 by 680
            // dp. On a 360 dp wide screen the width is 328 dp.
            int width = Math.min(activity.getResources().getDisplayMetrics().widthPixels - horizontalMargin, maxWidth);
            int height = Math.min(activity.getResources().getDisplayMetrics().heightPixels - verticalMargin, maxHeight);
            window.setLayout(width, height);
        }
    }

    private void text(int id, String value) {
        ((TextView) dialog.findViewById(id)).setText(value);
    }

    private void render(int exported, int totalRecords, boolean complete, String phase) {
        if (closed || !dialog.isShowing()) return;
        // The percent stays at most 99 until complete, so finalizing never shows 100. For example,
        // 50 of 200 rows gives 25, and a zero total gives 0 without dividing.
        int percent = complete ? 100 : totalRecords == 0 ? 0 : (int) Math.min(99, exported * 100L / totalRecords);
        bar.setIndeterminate(false); bar.setMax(100); bar.setProgress(percent); ring.setProgress(percent);
        text(R.id.pdf_export_percent, percent + "%");
        text(R.id.pdf_export_count, NumberUtils.count(exported) + " / " + NumberUtils.count(totalRecords));
        text(R.id.pdf_export_total, "Total records: " + NumberUtils.count(totalRecords));
        text(R.id.pdf_export_done, "Exported records: " + NumberUtils.count(exported));
        text(R.id.pdf_export_remaining, "Remaining records: " + NumberUtils.count(totalRecords - exported));
        text(R.id.pdf_export_status, phase);
    }

    public void begin(int totalRecords) {
        total = totalRecords; lastCount = 0; lastUpdate = 0;
        activity.runOnUiThread(() -> render(0, totalRecords, false, "Exporting records to PDF..."));
    }

    public void records(int exported) {
        long now = SystemClock.elapsedRealtime();
        // Updates are limited to one per 100 ms, and repeated counts are skipped. A count that
        // reaches the total bypasses the time check.
        if (exported == lastCount || (exported < total && now - lastUpdate < 100)) return;
        lastCount = exported; lastUpdate = now;
        // total is copied before posting, so the queued render uses the value at the time of the
        // call.
        int currentTotal = total;
        activity.runOnUiThread(() -> render(exported, currentTotal, false, "Exporting records to PDF..."));
    }

    public void finalizing() {
        int currentTotal = total;
        activity.runOnUiThread(() -> render(currentTotal, currentTotal, false, "Finalizing PDF document..."));
    }

    /**
     * Unlike the other updates, this method touches views directly, so it is called on the UI
     * thread.
     */
    public void complete(Runnable openFile) {
        if (closed) return;
        render(total, total, true, "PDF exported successfully!");
        text(R.id.pdf_export_wait, "Your report is ready to share.");
        bar.postDelayed(() -> {
            dismiss();
            // openFile is skipped if the activity finished or was destroyed during the 350 ms
            // delay.
            if (!activity.isFinishing() && !activity.isDestroyed()) openFile.run();
        }, 350);
    }

    /**
     * closed stops renders still queued on the UI thread. active is cleared only if it still
     * points here, so a newer dialog stays registered.
     */
    public void dismiss() { closed = true; dialog.dismiss(); if (active == this) active = null; }
}
