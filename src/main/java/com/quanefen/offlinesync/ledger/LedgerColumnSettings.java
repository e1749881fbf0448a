/*
 * Defines the ledger's seven columns once and derives from them the visible screen and PDF column
 * lists, their widths, and each row's cell values in column order. Callers fetch a column list
 * first, then pass that same list to pdfWidths, screenValues or openingValues, so widths and
 * values line up by index. An empty visible list is rejected with IllegalArgumentException.
 */
package com.quanefen.offlinesync.ledger;

import com.quanefen.offlinesync.common.ReportColumn;

import java.util.List;

/** Canonical ledger column order, labels and stable data keys. */
public final class LedgerColumnSettings {
    /**
     * Order here is the display order. The first argument of each entry is the field key that
     * screenValues and pdfWidths match on.
     */
    public static final List<ReportColumn> COLUMNS = ReportColumn.define(
            new ReportColumn("date", "Date", 105, 105, 65, ReportColumn.Alignment.CENTER, true, true),
            new ReportColumn("inv", "INV#", 85, 85, 40, ReportColumn.Alignment.CENTER, true, true),
            new ReportColumn("ref", "REF", 90, 90, 40, ReportColumn.Alignment.CENTER, true, true),
            new ReportColumn("description", "Description", 230, 230, 185, ReportColumn.Alignment.LEFT, true, true),
            new ReportColumn("debit", "Debit", 105, 105, 75, ReportColumn.Alignment.RIGHT, true, true),
            new ReportColumn("credit", "Credit", 105, 105, 75, ReportColumn.Alignment.RIGHT, true, true),
            new ReportColumn("balance", "Balance", 115, 115, 75, ReportColumn.Alignment.RIGHT, true, true));

    private LedgerColumnSettings() { }

    public static List<ReportColumn> screenColumns() {
        List<ReportColumn> columns = ReportColumn.visible(COLUMNS, false);
        if (columns.isEmpty()) throw new IllegalArgumentException("Enable at least one ledger screen column");
        return columns;
    }

    public static List<ReportColumn> pdfColumns() {
        List<ReportColumn> columns = ReportColumn.visible(COLUMNS, true);
        if (columns.isEmpty()) throw new IllegalArgumentException("Enable at least one ledger PDF column");
        return columns;
    }

    /** Configured PDF widths; the description column (or the last column without it) takes the remaining printable width. */
    public static int[] pdfWidths(List<ReportColumn> columns, int printableWidth) {
        if (columns.isEmpty()) throw new IllegalArgumentException("No PDF columns");
        int[] widths = new int[columns.size()];
        long total = 0;
        // Defaults to the last column and is replaced below if a description column is present.
        int recipient = widths.length - 1;
        for (int i = 0; i < widths.length; i++) {
            ReportColumn c = columns.get(i);
            widths[i] = c.pdfWidth;
            // Each width must reach the 15-point floor before it is summed. The total is a long so
            // the sum cannot overflow an int.
            if (widths[i] < 15)
                throw new IllegalArgumentException("PDF column width must be at least 15 points");
            total += widths[i];
            if ("description".equals(c.field)) recipient = i;
        }
        if (total > printableWidth)
            throw new IllegalArgumentException("PDF column widths exceed printable page width");
        // All leftover space goes to one column, e.g. widths 100, 200, 100 on a 500-point page
        // with description second become 100, 300, 100. Columns wider than the page fail above
        // instead.
        widths[recipient] += (int) (printableWidth - total);
        return widths;
    }

    /** Configured widths of the visible screen columns. */
    public static int[] screenWidths(boolean landscape) {
        List<ReportColumn> columns = screenColumns();
        int[] widths = new int[columns.size()];
        // Each visible column contributes its configured screen width for the given orientation,
        // in the same order as screenColumns.
        for (int i = 0; i < widths.length; i++) widths[i] = columns.get(i).width(false, landscape);
        return widths;
    }

    public static String[] screenValues(List<ReportColumn> columns, String date, String inv,
            String ref, String description, String debit, String credit, String balance) {
        String[] values = new String[columns.size()];
        for (int i = 0; i < values.length; i++) {
            switch (columns.get(i).field) {
                case "date": values[i] = date; break;
                case "inv": values[i] = inv; break;
                case "ref": values[i] = ref; break;
                case "description": values[i] = description; break;
                case "debit": values[i] = debit; break;
                case "credit": values[i] = credit; break;
                case "balance": values[i] = balance; break;
                // A column list containing a field outside these seven fails loudly instead of
                // leaving a null cell.
                default: throw new IllegalArgumentException("Unmapped ledger field: " + columns.get(i).field);
            }
        }
        return values;
    }

    /** Screen-table rendering of the opening-balance strip using the same column model. */
    public static String[] openingValues(List<ReportColumn> columns, String balance) {
        // Only the description and balance cells are filled, so hiding either column drops that
        // part of the strip.
        return screenValues(columns, "", "", "", "Opening Balance", "", "", balance);
    }
}
