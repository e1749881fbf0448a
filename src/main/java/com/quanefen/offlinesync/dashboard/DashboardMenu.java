/*
 * Builds and shows the dashboard's popup menu from an inflated layout and a fixed list of entries.
 * Each entry names a row in that layout and gives its label, whether it shows, and what runs on
 * tap. All rows in the container are hidden first. Then each listed row is moved to the end in
 * list order, labelled, shown or hidden, and wired to close the dialog and run its action. The
 * window is sized and dimmed only once the dialog shows.
 */
package com.quanefen.offlinesync.dashboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanefen.offlinesync.R;

public final class DashboardMenu {
    /**
     * One menu entry: the layout row id, its label, whether it is shown, and the action run on
     * tap.
     */
    private static final class MenuItem {
        final int id;
        final String label;
        final boolean visible;
        final Runnable action;

        MenuItem(int id, String label, boolean visible, Runnable action) {
            this.id = id;
            this.label = label;
            this.visible = visible;
            this.action = action;
        }
    }

    private DashboardMenu() {}

    public static void show(Activity activity,
                            boolean allowDatabaseChange,
                            boolean allowDistributionChange,
                            Runnable openAdmin,
                            Runnable changePassword,
                            Runnable changeDatabase,
                            Runnable changeDistribution,
                            Runnable openAccountLedger,
                            Runnable openTbs,
                            Runnable openDashboard,
                            Runnable logout) {
        MenuItem[] items = {
                new MenuItem(R.id.menu_admin, "QuaneFen - Admin", true, openAdmin),
                new MenuItem(R.id.menu_password, "Change Password", true, changePassword),
                new MenuItem(R.id.menu_database, "Change Database", allowDatabaseChange, changeDatabase),
                new MenuItem(R.id.menu_distribution, "Change Distribution", allowDistributionChange, changeDistribution),
                new MenuItem(R.id.menu_ledger, "Account Ledger", true, openAccountLedger),
                new MenuItem(R.id.menu_tbs, "Trial Balance Sheet - TBS", true, openTbs),
                new MenuItem(R.id.menu_dashboard, "Dashboard", true, openDashboard),
                new MenuItem(R.id.menu_logout, "Logout", true, logout)
        };

        AlertDialog dialog = new AlertDialog.Builder(activity).create();
        LinearLayout content = (LinearLayout) activity.getLayoutInflater()
                .inflate(R.layout.dialog_dashboard_menu, null);
        // Every item row must be a direct child of the container holding the admin row; otherwise
        // moving it fails.
        LinearLayout container = (LinearLayout) content.findViewById(R.id.menu_admin).getParent();
        // Hiding everything first keeps rows not in the list out of view.
        for (int i = 0; i < container.getChildCount(); i++) {
            container.getChildAt(i).setVisibility(View.GONE);
        }
        for (MenuItem item : items) {
            LinearLayout row = content.findViewById(item.id);
            ((TextView) row.getChildAt(1)).setText(item.label);
            // The params are read before removal so the re-added row keeps them. Appending rows in
            // array order makes the array order the display order.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) row.getLayoutParams();
            container.removeView(row);
            container.addView(row, params);
            row.setVisibility(item.visible ? View.VISIBLE : View.GONE);
            row.setOnClickListener(v -> {
                // The dialog is always closed by the time the action runs.
                dialog.dismiss();
                item.action.run();
            });
        }
        dialog.setView(content);
        dialog.setOnShowListener(ignored -> {
            if (dialog.getWindow() == null) return;
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().setGravity(Gravity.CENTER);
            // Width is 90% of the display, e.g. 1080 px gives 972 px.
            dialog.getWindow().setLayout((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.90f), WindowManager.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setDimAmount(0.55f);
        });
        dialog.show();
    }
}
