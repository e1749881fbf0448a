/*
 * Inflates the dashboard layout and exposes its views so other classes can fill and toggle them.
 * Each of the four value cards is paired by index with a DashboardAnimation whose kind equals that
 * index. showBalances switches every card between its value and its animation. bindActions
 * attaches callbacks to the buttons, and createScrollContainer wraps the root for display.
 */
package com.quanefen.offlinesync.dashboard;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quanefen.offlinesync.R;

public final class DashboardScreen {
    public final LinearLayout root;
    public final Button dashboardBalanceButton;
    public final TextView activeDistributionLabel;
    public final TextView totalAccountsValue;
    public final TextView receivableValue;
    public final TextView payableValue;
    public final TextView netBalanceValue;
    public final LinearLayout dashboardCardsFirstRow;
    public final LinearLayout dashboardCardsSecondRow;
    /**
     * These are in the same order as the four value views, which showBalances depends on.
     */
    private final DashboardAnimation[] animations;

    public DashboardScreen(Activity activity, LinearLayout parent) {
        root = (LinearLayout) activity.getLayoutInflater()
                .inflate(R.layout.screen_dashboard, parent, false);
        activeDistributionLabel = root.findViewById(R.id.active_distribution);
        totalAccountsValue = root.findViewById(R.id.total_accounts_value);
        receivableValue = root.findViewById(R.id.receivable_value);
        payableValue = root.findViewById(R.id.payable_value);
        netBalanceValue = root.findViewById(R.id.net_balance_value);
        dashboardCardsFirstRow = root.findViewById(R.id.dashboard_row_1);
        dashboardCardsSecondRow = root.findViewById(R.id.dashboard_row_2);
        animations = new DashboardAnimation[] {
                root.findViewById(R.id.total_accounts_animation),
                root.findViewById(R.id.receivable_animation),
                root.findViewById(R.id.payable_animation),
                root.findViewById(R.id.net_balance_animation)
        };
        // Kind equals index: total accounts 0, receivable 1, payable 2, and net balance 3, which
        // uses DashboardAnimation's final branch.
        for (int i = 0; i < animations.length; i++) animations[i].setKind(i);
        dashboardBalanceButton = root.findViewById(R.id.dashboard_balance);
    }

    public void bindActions(Runnable openMenu,
                            Runnable selectDistribution,
                            Runnable toggleBalance,
                            Runnable openLedger,
                            Runnable openTbs) {
        root.findViewById(R.id.dashboard_menu).setOnClickListener(v -> openMenu.run());
        activeDistributionLabel.setOnClickListener(v -> selectDistribution.run());
        dashboardBalanceButton.setOnClickListener(v -> toggleBalance.run());
        root.findViewById(R.id.dashboard_ledger).setOnClickListener(v -> openLedger.run());
        root.findViewById(R.id.dashboard_tbs).setOnClickListener(v -> openTbs.run());
    }

    /**
     * Each card shows either its value or its animation, never both.
     */
    public void showBalances(boolean visible) {
        TextView[] values = {totalAccountsValue, receivableValue, payableValue, netBalanceValue};
        for (int i = 0; i < values.length; i++) {
            values[i].setVisibility(visible ? View.VISIBLE : View.GONE);
            animations[i].setVisibility(visible ? View.GONE : View.VISIBLE);
        }
    }

    public ScrollView createScrollContainer(Activity activity) {
        ScrollView container = new ScrollView(activity);
        container.setFillViewport(true);
        // A view can have only one parent, so a second call on the same screen throws.
        container.addView(root);
        return container;
    }
}
