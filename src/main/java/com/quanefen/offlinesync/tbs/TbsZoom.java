/*
 * Scales the TBS grid and compacts its controls. resizeTbsZoomCell sets one cell's text size,
 * padding and width from the zoom; updateVisibleTbsZoom reapplies it to cells already on screen so
 * a zoom change need not rebuild rows; orientation shrinks or restores the title, paddings and
 * control heights for landscape; next clamps a new zoom value.
 */
package com.quanefen.offlinesync.tbs;

import android.app.Activity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** TBS zoom/orientation metrics shared by header, rows, paging, and controls. */
public final class TbsZoom {
    private TbsZoom() {}

    /**
     * The cell must already have layout params, which it gets when added to a row. Text is at
     * least 10 sp: at zoom 0.75 a heading is 14 × 0.75 = 10.5, rounded to 11, and a body cell
     * 9.75, rounded to 10. Width is the column width times zoom, in dp.
     */
    public static void resizeTbsZoomCell(Activity activity, TextView cell, int width, boolean heading, float tbsZoom) {
        cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, Math.max(10, Math.round((heading ? 14 : 13) * tbsZoom)));
        cell.setPadding(dp(activity, 9 * tbsZoom), dp(activity, 10 * tbsZoom), dp(activity, 9 * tbsZoom), dp(activity, 10 * tbsZoom));
        ViewGroup.LayoutParams lp = cell.getLayoutParams();
        lp.width = dp(activity, Math.round(width * tbsZoom));
        lp.height = heading ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;
        cell.setLayoutParams(lp);
    }

    /**
     * Matches header and row cells to widths by position, stopping at whichever runs out first,
     * and assumes each cell is a TextView; non-LinearLayout children of tbsRows are skipped.
     */
    public static void updateVisibleTbsZoom(Activity activity, LinearLayout tbsHeaderRow, LinearLayout tbsRows, int[] widths, float tbsZoom) {
        if (tbsHeaderRow == null || tbsRows == null) return;
        for (int j = 0; j < tbsHeaderRow.getChildCount() && j < widths.length; j++)
            resizeTbsZoomCell(activity, (TextView) tbsHeaderRow.getChildAt(j), widths[j], true, tbsZoom);
        for (int i = 0; i < tbsRows.getChildCount(); i++) {
            View item = tbsRows.getChildAt(i); if (!(item instanceof LinearLayout)) continue;
            LinearLayout row = (LinearLayout) item;
            for (int j = 0; j < row.getChildCount() && j < widths.length; j++) resizeTbsZoomCell(activity, (TextView) row.getChildAt(j), widths[j], false, tbsZoom);
            // Each row re-measures so its MATCH_PARENT cells take the new sizes.
            row.requestLayout();
        }
    }

    /**
     * Any null view is left alone. Landscape hides the title and subtitle and uses smaller
     * paddings, heights and text sizes; portrait restores the larger values.
     */
    public static void orientation(Activity activity, boolean landscape, TextView tbsTitleView, TextView tbsSubtitleView,
                                   LinearLayout tbsOuterLayout, LinearLayout tbsSearchFilterRow, LinearLayout tbsPagerRow, TextView tbsPageText) {
        if (tbsTitleView != null) tbsTitleView.setVisibility(landscape ? View.GONE : View.VISIBLE);
        if (tbsSubtitleView != null) tbsSubtitleView.setVisibility(landscape ? View.GONE : View.VISIBLE);
        if (tbsOuterLayout != null) tbsOuterLayout.setPadding(dp(activity, landscape ? 3 : 12), dp(activity, landscape ? 2 : 14), dp(activity, landscape ? 3 : 12), dp(activity, landscape ? 2 : 12));
        if (tbsSearchFilterRow != null) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tbsSearchFilterRow.getLayoutParams();
            if (lp != null) { lp.height = dp(activity, landscape ? 34 : 46); tbsSearchFilterRow.setLayoutParams(lp); }
            for (int childIndex = 0; childIndex < tbsSearchFilterRow.getChildCount(); childIndex++) {
                View child = tbsSearchFilterRow.getChildAt(childIndex);
                LinearLayout.LayoutParams cp = (LinearLayout.LayoutParams) child.getLayoutParams();
                if (cp != null) { cp.height = dp(activity, landscape ? 34 : 46); child.setLayoutParams(cp); }
            }
        }
        if (tbsPagerRow != null) for (int childIndex = 0; childIndex < tbsPagerRow.getChildCount(); childIndex++) {
            View child = tbsPagerRow.getChildAt(childIndex);
            // Only buttons change text size; every child gets the new height.
            if (child instanceof Button) ((Button) child).setTextSize(landscape ? 11 : 14);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) child.getLayoutParams();
            if (lp != null) { lp.height = dp(activity, landscape ? 28 : 42); child.setLayoutParams(lp); }
        }
        if (tbsPageText != null) {
            tbsPageText.setTextSize(landscape ? 11 : 14);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tbsPageText.getLayoutParams();
            if (lp != null) { lp.height = dp(activity, landscape ? 18 : 30); tbsPageText.setLayoutParams(lp); }
        }
    }

    /**
     * Multiplies and clamps to 0.75–2.0: zoom 1.8 with factor 1.25 gives 2.25, which becomes 2.0.
     */
    public static float next(float zoom, float factor) { return Math.max(0.75f, Math.min(2.0f, zoom * factor)); }
    private static int dp(Activity a, float v) { return (int) (v * a.getResources().getDisplayMetrics().density + 0.5f); }
}
