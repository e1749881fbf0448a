/*
 * Builds a non-cancellable dialog listing databases from {id, name} string pairs. Picking a row
 * passes its parsed id to the callback unless a sync is running. A logout button closes the dialog
 * and runs the given action.
 */
package com.quanefen.offlinesync.database;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.quanefen.offlinesync.R;

import java.util.ArrayList;

/** Database picker dialog. */
public final class DatabaseSelection {
    public interface Selected { void choose(long id); }
    public interface SyncCheck { boolean running(); }

    public static void show(Activity activity, ArrayList<String[]> records, SyncCheck syncing, Selected selected, Runnable logoutAction) {
        LinearLayout panel = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.dialog_select_database, null);
        LinearLayout rows = panel.findViewById(R.id.selection_rows);
        // Empties the row container so the only rows present are the ones built from records.
        rows.removeAllViews();
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(panel);
        // Not cancellable, so the dialog closes only through a database choice or logout.
        AlertDialog dialog = new AlertDialog.Builder(activity).setView(scroll).setCancelable(false).create();
        for (String[] row : records) {
            // Each record is {id, name}. The id must parse as a long, or Long.parseLong throws
            // NumberFormatException while the dialog is still being built.
            long id = Long.parseLong(row[0]);
            String name = row[1];
            TextView choose = (TextView) activity.getLayoutInflater().inflate(R.layout.row_select_database, rows, false);
            choose.setText("▣  " + name);
            rows.addView(choose);
            choose.setOnClickListener(v -> {
                // The sync check runs at click time. While a sync is running, the choice is
                // refused and the dialog stays open.
                if (syncing.running()) {
                    Toast.makeText(activity, "Wait for Sync to finish", Toast.LENGTH_LONG).show();
                    return;
                }
                dialog.dismiss();
                selected.choose(id);
            });
        }
        Button logout = panel.findViewById(R.id.logout);
        logout.setOnClickListener(v -> {
            dialog.dismiss();
            logoutAction.run();
        });
        dialog.show();
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }
}
