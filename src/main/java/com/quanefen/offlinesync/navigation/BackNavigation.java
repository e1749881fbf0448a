/*
 * Maps which screens are visible to a single back-button action, checked in a fixed priority
 * order, and shows the exit confirmation dialog.
 */
package com.quanefen.offlinesync.navigation;

import android.app.Activity;
import android.app.AlertDialog;

/** Resolves hardware back using the current application screen. */
public final class BackNavigation {
    public enum Action {
        IGNORE,
        RETURN_TO_TBS,
        ACCOUNT_LIST,
        DASHBOARD,
        RESTORE_TBS,
        CONFIRM_EXIT,
        DEFAULT
    }

    private BackNavigation() {
    }

    public static Action resolve(
            boolean authenticationVisible,
            boolean ledgerVisible,
            boolean ledgerFromTbs,
            boolean dataScreenVisible,
            boolean tbsHiddenForDetail,
            boolean dashboardVisible) {
        // Order matters: authentication blocks back entirely, and a visible ledger wins over data
        // screens. A ledger opened from TBS returns there, not to the account list. For example, a
        // visible ledger and data screen with ledgerFromTbs false give ACCOUNT_LIST.
        if (authenticationVisible) {
            return Action.IGNORE;
        }
        if (ledgerVisible && ledgerFromTbs) {
            return Action.RETURN_TO_TBS;
        }
        if (ledgerVisible) {
            return Action.ACCOUNT_LIST;
        }
        if (dataScreenVisible) {
            return Action.DASHBOARD;
        }
        if (tbsHiddenForDetail) {
            return Action.RESTORE_TBS;
        }
        // CONFIRM_EXIT only when the dashboard is all that is left; with no flag set the result is
        // DEFAULT.
        return dashboardVisible ? Action.CONFIRM_EXIT : Action.DEFAULT;
    }

    /**
     * Cancel only dismisses the dialog; Exit finishes the given activity.
     */
    public static void confirmExit(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("Exit Application?")
                .setMessage("Do you want to close ExampleSoft Account Ledger?")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Exit", (dialog, which) -> activity.finish())
                .show();
    }
}
