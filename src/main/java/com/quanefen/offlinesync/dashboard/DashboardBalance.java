/*
 * Controls whether the dashboard's four summary cards show figures or placeholders, and computes
 * those figures when the user asks for them. toggle, refresh and invalidateAfterSync change the
 * visibility flag and then re-render through updateDashboardBalancePresentation. When the Source
 * is streaming, totals come from a query on the executor and are posted back through the handler.
 * Otherwise indexed balances are summed on the calling thread. While a calculation runs, each card
 * shows "Calculating..." and its spinner.
 */
package com.quanefen.offlinesync.dashboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanefen.offlinesync.common.NumberUtils;

import java.util.concurrent.Executor;

public final class DashboardBalance {
    private final Activity activity;
    private final DashboardScreen screen;
    private final Executor executor;
    private final Handler handler;
    private final Source source;
    private boolean dashboardBalancesVisible = false;
    private boolean dashboardBalanceRefreshPending = false;

    /**
     * When streamingActive is true, sqliteTotals runs off the UI thread and must return the
     * account count, receivable and payable at indexes 0, 1 and 2. Otherwise accountCount and
     * indexedBalances are read on the calling thread.
     */
    public interface Source {
        boolean streamingActive();
        int accountCount();
        Iterable<Double> indexedBalances();
        double[] sqliteTotals() throws Exception;
    }

    public DashboardBalance(Activity activity, DashboardScreen screen,
                            Executor executor, Handler handler, Source source) {
        this.activity = activity;
        this.screen = screen;
        this.executor = executor;
        this.handler = handler;
        this.source = source;
        // Puts the cards in the hidden state at once, so the screen's views must already exist.
        updateDashboardBalancePresentation();
    }

    /**
     * Hides the cards so figures from before a sync are not shown; the next toggle to visible
     * recomputes them.
     */
    public void invalidateAfterSync() {
        dashboardBalanceRefreshPending = true;
        dashboardBalancesVisible = false;
        updateDashboardBalancePresentation();
    }

    public void toggle() {
        if (dashboardBalancesVisible) {
            dashboardBalancesVisible = false;
            // Clearing loading keeps each card's current text and only hides its spinner.
            setDashboardCardLoading(screen.totalAccountsValue, false);
            setDashboardCardLoading(screen.receivableValue, false);
            setDashboardCardLoading(screen.payableValue, false);
            setDashboardCardLoading(screen.netBalanceValue, false);
            updateDashboardBalancePresentation();
        } else {
            dashboardBalancesVisible = true;
            updateDashboardBalancePresentation();
            // Must come after the flag is set, because the calculation returns early while
            // balances are hidden.
            calculateDashboardBalancesOnDemand();
            dashboardBalanceRefreshPending = false;
            screen.dashboardBalanceButton.setText("Hide Balance");
        }
    }

    public void refresh(String activeDistributionName) {
        // Does nothing until the value views exist. Otherwise it resets all four cards to a dash
        // in the hidden state.
        if (screen.totalAccountsValue == null) return;
        screen.activeDistributionLabel.setText(activeDistributionName + "  ▾");
        dashboardBalancesVisible = false;
        setDashboardCardLoading(screen.totalAccountsValue, false);
        setDashboardCardLoading(screen.receivableValue, false);
        setDashboardCardLoading(screen.payableValue, false);
        setDashboardCardLoading(screen.netBalanceValue, false);
        screen.totalAccountsValue.setText("—");
        screen.receivableValue.setText("—");
        screen.payableValue.setText("—");
        screen.netBalanceValue.setText("—");
        updateDashboardBalancePresentation();
    }

    public void updateDashboardBalancePresentation() {
        screen.showBalances(dashboardBalancesVisible);
        screen.dashboardBalanceButton.setText(dashboardBalancesVisible ? "Hide Balance" : "Show Balance");
    }

    private void setDashboardCardLoading(TextView view, boolean loading) {
        if (view == null) return;
        view.setText(loading ? "Calculating..." : view.getText());
        View parent = (View) view.getParent();
        if (parent instanceof LinearLayout) {
            LinearLayout row = (LinearLayout) parent;
            for (int i = 0; i < row.getChildCount(); i++) {
                View child = row.getChildAt(i);
                // Spinners are siblings tagged dashboard_spinner in the same LinearLayout; any
                // other parent gets no spinner change.
                if ("dashboard_spinner".equals(child.getTag()))
                    child.setVisibility(loading ? View.VISIBLE : View.GONE);
            }
        }
    }

    private void setDashboardResult(TextView view, String text) {
        view.setText(text);
        setDashboardCardLoading(view, false);
    }

    private void calculateDashboardBalancesOnDemand() {
        if (screen.totalAccountsValue == null || !dashboardBalancesVisible) return;
        setDashboardCardLoading(screen.totalAccountsValue, true);
        setDashboardCardLoading(screen.receivableValue, true);
        setDashboardCardLoading(screen.payableValue, true);
        setDashboardCardLoading(screen.netBalanceValue, true);

        if (source.streamingActive()) {
            // The query runs on the executor, and every view update is posted back through the
            // handler.
            executor.execute(() -> {
                try {
                    double[] totals = source.sqliteTotals();
                    handler.post(() -> {
                        // Drops the result if balances were hidden while the query ran.
                        if (!dashboardBalancesVisible) return;
                        setDashboardResult(screen.totalAccountsValue, NumberUtils.count((long) totals[0]));
                        setDashboardResult(screen.receivableValue, NumberUtils.money(totals[1]));
                        setDashboardResult(screen.payableValue, NumberUtils.money(totals[2]));
                        // Net is receivable minus payable, e.g. 500 − 200 = 300.
                        setDashboardResult(screen.netBalanceValue, NumberUtils.balanceWithSide(totals[1] - totals[2]));
                    });
                } catch (Exception e) {
                    // Clears the spinners and shows the exception message in a dialog.
                    handler.post(() -> {
                        setDashboardCardLoading(screen.totalAccountsValue, false);
                        setDashboardCardLoading(screen.receivableValue, false);
                        setDashboardCardLoading(screen.payableValue, false);
                        setDashboardCardLoading(screen.netBalanceValue, false);
                        new AlertDialog.Builder(activity).setTitle("Dashboard calculation failed")
                                .setMessage(e.getMessage()).setPositiveButton("OK", null).show();
                    });
                }
            });
            return;
        }
        // Positive balances add to receivable and negative ones add their magnitude to payable.
        // Anything within ±0.005 is skipped, so 100, −40 and 0.003 give 100, 40 and a net of 60.
        double totalDebit = 0, totalCredit = 0;
        for (double balance : source.indexedBalances()) {
            if (balance > 0.005) totalDebit += balance;
            else if (balance < -0.005) totalCredit += -balance;
        }
        setDashboardResult(screen.totalAccountsValue, NumberUtils.count(source.accountCount()));
        setDashboardResult(screen.receivableValue, NumberUtils.money(totalDebit));
        setDashboardResult(screen.payableValue, NumberUtils.money(totalCredit));
        setDashboardResult(screen.netBalanceValue, NumberUtils.balanceWithSide(totalDebit - totalCredit));
    }
}
