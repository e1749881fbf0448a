/*
 * Rescales existing ledger cells in place for a zoom factor. Text size, padding and width grow
 * with the factor, using the configured screen widths for the current orientation.
 */
package com.quanefen.offlinesync.ledger;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Applies the visual zoom to ledger header/body cells without rebuilding the table. */
public final class LedgerZoom {
    private LedgerZoom() { }

    public static void resizeLedgerZoomCell(TextView cell, int columnWidth, boolean heading,
                                             float ledgerZoom, Activity activity) {
        int baseSize = heading ? 13 : 12;
        // Text never drops below 10sp, e.g. zoom 0.5 on a 12sp body cell would give 6 and is
        // raised to 10.
        cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, Math.max(10, Math.round(baseSize * ledgerZoom)));
        int horizontal = px(activity, 8 * ledgerZoom);
        int vertical = px(activity, (heading ? 7 : 3) * ledgerZoom);
        cell.setPadding(horizontal, vertical, horizontal, vertical);
        ViewGroup.LayoutParams params = cell.getLayoutParams();
        // Column widths are treated as dp and converted to pixels after zooming, e.g. 105 at zoom
        // 1.5 rounds to 158dp.
        params.width = px(activity, Math.round(columnWidth * ledgerZoom));
        // Body cells take their row's full height, while header cells keep their own height.
        if (!heading) params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        cell.setLayoutParams(params);
    }

    public static void updateVisibleLedgerZoom(LinearLayout ledgerTable, LinearLayout ledgerFixedHeader,
            float ledgerZoom, Activity activity) {
        if (ledgerTable == null || ledgerFixedHeader == null) return;
        int[] widths = LedgerColumnSettings.screenWidths(activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        int column;
        // Stops at whichever count is shorter, header children or visible columns, so a mismatched
        // header is partly resized instead of failing.
        for (column = 0; column < ledgerFixedHeader.getChildCount() && column < widths.length; column++)
            resizeLedgerZoomCell((TextView) ledgerFixedHeader.getChildAt(column), widths[column], true, ledgerZoom, activity);
        for (int row = 0; row < ledgerTable.getChildCount(); row++) {
            View item = ledgerTable.getChildAt(row);
            if (!(item instanceof LinearLayout)) continue;
            LinearLayout rowView = (LinearLayout) item;
            // Rows whose cell count differs from the visible column count are left untouched.
            if (rowView.getChildCount() != widths.length) continue;
            for (column = 0; column < widths.length; column++) {
                View child = rowView.getChildAt(column);
                if (child instanceof TextView)
                    resizeLedgerZoomCell((TextView) child, widths[column], false, ledgerZoom, activity);
            }
            rowView.requestLayout();
        }
    }

    private static int px(Activity activity, float dipValue) {
        // Adds 0.5 before truncating, which rounds positive values to the nearest pixel.
        return (int) (dipValue * activity.getResources().getDisplayMetrics().density + 0.5f);
    }
}
