/*
 * Defines the TBS columns once and derives from them the visible set for a balance filter, the
 * screen widths and the PDF widths, so the grid and the PDF stay aligned. value maps a column
 * field to a row's text and throws for any field it does not know, so a new column needs a case
 * there.
 */
package com.quanefen.offlinesync.tbs;

import com.quanefen.offlinesync.common.ReportColumn;

import java.util.ArrayList;
import java.util.List;

/** TBS columns and widths shared by the screen grid and the PDF. */
public final class TbsColumnSettings {
    public static final List<ReportColumn> COLUMNS = ReportColumn.define(
            new ReportColumn("id", "ID", 65, 70, 35, ReportColumn.Alignment.CENTER, true, true),
            new ReportColumn("name", "Account Name", 260, 340, 205, ReportColumn.Alignment.LEFT, true, true),
            new ReportColumn("contact", "Contact No.", 135, 150, 105, ReportColumn.Alignment.CENTER, true, true),
            new ReportColumn("debit", "Balance DR", 140, 170, 100, ReportColumn.Alignment.RIGHT, true, true),
            new ReportColumn("credit", "Balance CR", 140, 170, 100, ReportColumn.Alignment.RIGHT, true, true),
            new ReportColumn("zero", "Balance Zero", 140, 170, 100, ReportColumn.Alignment.RIGHT, true, true));
    private TbsColumnSettings() {}

    /**
     * "DR" keeps debit, "CR" keeps credit, "All DC" keeps both, and only "Zero" keeps the zero
     * column; any other filter drops all three. For "CR" the result is id, name, contact, credit.
     */
    public static List<ReportColumn> columns(boolean pdf, String filter) {
        List<ReportColumn> result = new ArrayList<>();
        for (ReportColumn c : ReportColumn.visible(COLUMNS, pdf)) {
            if (("debit".equals(c.field) && !"All DC".equals(filter) && !"DR".equals(filter))
                    || ("credit".equals(c.field) && !"All DC".equals(filter) && !"CR".equals(filter))
                    || ("zero".equals(c.field) && !"Zero".equals(filter))) continue;
            result.add(c);
        }
        // Throws rather than return an empty list, so no caller lays out a table without columns.
        if (result.isEmpty()) throw new IllegalArgumentException("Enable at least one TBS column");
        return result;
    }

    public static int[] screenWidths(boolean landscape, String filter) {
        List<ReportColumn> cols = columns(false, filter);
        int[] widths = new int[cols.size()];
        // Widths follow the order of columns(false, filter), so rendering must use the same
        // filter.
        for (int i = 0; i < widths.length; i++) widths[i] = cols.get(i).width(false, landscape);
        return widths;
    }

    public static int[] pdfWidths(List<ReportColumn> cols, int available) {
        // recipient starts at the last index, which is -1 for an empty list; that case is rejected
        // below.
        int[] widths = new int[cols.size()]; long total = 0; int recipient = widths.length - 1;
        for (int i = 0; i < widths.length; i++) {
            widths[i] = cols.get(i).pdfWidth;
            if (widths[i] < 15) throw new IllegalArgumentException("TBS PDF column too narrow");
            total += widths[i];
            if ("name".equals(cols.get(i).field)) recipient = i;
        }
        if (total > available || recipient < 0) throw new IllegalArgumentException("Invalid TBS PDF widths");
        // The leftover width goes to the name column, or the last column if there is none.
        widths[recipient] += (int) (available - total);
        return widths;
    }

    public static String value(String field, String id, String name, String contact, String debit, String credit, String zero) {
        switch (field) {
            case "id": return id;
            case "name": return name;
            case "contact": return contact;
            case "debit": return debit;
            case "credit": return credit;
            case "zero": return zero;
            default: throw new IllegalArgumentException("Unmapped TBS field: " + field);
        }
    }
}
