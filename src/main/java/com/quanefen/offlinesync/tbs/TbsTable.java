/*
 * Draws one page of the TBS grid: a header cell per visible column and a row per entry on the
 * current page, using widths that must match TbsColumnSettings.columns for the same filter. Each
 * cell comes from an inflated template and is sized through TbsZoom, and a tapped row opens its
 * account through OpenAccount. The page label is refreshed last.
 */
package com.quanefen.offlinesync.tbs;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanefen.offlinesync.R;
import com.quanefen.offlinesync.common.NumberUtils;
import com.quanefen.offlinesync.common.ReportColumn;

import java.util.List;

/** Shared TBS header/body rendering and row tap routing. */
public final class TbsTable {
    public interface OpenAccount { void accept(TbsEntry entry); }

    private TbsTable() {}

    /**
     * LEFT maps to start, RIGHT to end and anything else to centre, always vertically centred.
     */
    private static int tbsGravity(ReportColumn c) {
        return (c.alignment == ReportColumn.Alignment.LEFT ? Gravity.START
                : c.alignment == ReportColumn.Alignment.RIGHT ? Gravity.END : Gravity.CENTER_HORIZONTAL) | Gravity.CENTER_VERTICAL;
    }

    public static void render(Activity activity, LinearLayout tbsHeaderRow, LinearLayout tbsRows,
                              TextView tbsPageText, int[] widths, String tbsBalanceFilter,
                              int tbsPage, List<TbsEntry> tbsVisibleEntries, float tbsZoom,
                              OpenAccount openAccount) {
        if (tbsHeaderRow == null || tbsRows == null) return;
        // Old views go first so a redraw after a filter, page or zoom change never adds to the
        // previous grid.
        tbsHeaderRow.removeAllViews(); tbsRows.removeAllViews();
        List<ReportColumn> columns = TbsColumnSettings.columns(false, tbsBalanceFilter);
        for (int i = 0; i < columns.size(); i++) {
            LinearLayout template = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.row_tbs_header, tbsHeaderRow, false);
            // The cell is detached from its template because a view that already has a parent
            // cannot be added to another one.
            TextView cell = (TextView) template.getChildAt(0); template.removeViewAt(0);
            cell.setText(columns.get(i).heading); cell.setGravity(tbsGravity(columns.get(i)));
            tbsHeaderRow.addView(cell, new LinearLayout.LayoutParams(dp(activity, Math.round(widths[i] * tbsZoom)), ViewGroup.LayoutParams.WRAP_CONTENT));
            // Runs after addView because it rewrites the layout params set there, including the
            // zoomed width.
            TbsZoom.resizeTbsZoomCell(activity, cell, widths[i], true, tbsZoom);
        }
        // A page past the end gives an empty body, since end is capped at the visible count.
        int start = TbsPagination.start(tbsPage), end = TbsPagination.end(tbsPage, tbsVisibleEntries.size());
        for (int i = start; i < end; i++) {
            TbsEntry entry = tbsVisibleEntries.get(i);
            LinearLayout row = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.row_tbs_account, tbsRows, false);
            row.removeAllViews(); row.setBaselineAligned(false);
            // Positive balances show as debit and negatives, made positive, as credit, with the
            // same 0.005 tolerance as TbsFilters; the zero column always shows zero.
            String debit = NumberUtils.money(entry.balance > 0.005 ? entry.balance : 0.0);
            String credit = NumberUtils.money(entry.balance < -0.005 ? -entry.balance : 0.0);
            for (int j = 0; j < columns.size(); j++) {
                LinearLayout template = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.row_tbs_account, tbsRows, false);
                TextView cell = (TextView) template.getChildAt(0); template.removeViewAt(0);
                ReportColumn column = columns.get(j);
                cell.setText(TbsColumnSettings.value(column.field, entry.id, entry.name, entry.contact, debit, credit, NumberUtils.money(0.0)));
                // Shading follows the index in the visible list; since each page starts at a
                // multiple of 50, every page begins with the same shade.
                cell.setGravity(tbsGravity(column)); cell.setBackgroundColor(i % 2 == 0 ? 0xFFF7FAFC : 0xFFE4EDF4);
                row.addView(cell, new LinearLayout.LayoutParams(dp(activity, widths[j]), ViewGroup.LayoutParams.MATCH_PARENT));
                TbsZoom.resizeTbsZoomCell(activity, cell, widths[j], false, tbsZoom);
            }
            row.setOnClickListener(v -> openAccount.accept(entry)); tbsRows.addView(row);
        }
        int pages = TbsPagination.pageCount(tbsVisibleEntries.size());
        tbsPageText.setText("Page " + (tbsPage + 1) + " of " + pages);
    }
    /**
     * Converts dp to pixels, rounding to the nearest pixel.
     */
    private static int dp(Activity a, float v) { return (int) (v * a.getResources().getDisplayMetrics().density + 0.5f); }
}
