/*
 * Shows a non-cancellable dialog with one row per {name, code} record. Tapping a row closes the
 * dialog and passes that record's name and code to the callback.
 */
package com.quanefen.offlinesync.distribution;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quanefen.offlinesync.R;

import java.util.ArrayList;

/** Distribution picker dialog. */
public final class DistributionSelection {
    public interface Selected { void choose(String name, String code); }

    public static void show(Activity activity, ArrayList<String[]> records, Selected selected) {
        LinearLayout panel = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.dialog_select_distribution, null);
        LinearLayout rows = panel.findViewById(R.id.selection_rows);
        rows.removeAllViews();
        // The dialog is created before the rows so each click listener can capture and dismiss it.
        // Its view is attached below, just before show.
        AlertDialog dialog = new AlertDialog.Builder(activity).setCancelable(false).create();
        for (String[] row : records) {
            TextView item = (TextView) activity.getLayoutInflater().inflate(R.layout.row_select_distribution, rows, false);
            item.setText("◈  " + row[0]);
            rows.addView(item);
            item.setOnClickListener(v -> {
                dialog.dismiss();
                // Both values come from the captured record array, so each record must hold the
                // name first and the code second.
                selected.choose(row[0], row[1]);
            });
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(panel);
        dialog.setView(scroll);
        dialog.show();
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }
}
