/*
 * Describes one report column once for both the on-screen table and PDF output: field key,
 * heading, three widths, alignment and where it appears. define builds the immutable column list
 * and rejects null or repeated fields. visible filters that list for one target, and width picks
 * the matching size, so table and PDF code share the same definitions.
 */
package com.quanefen.offlinesync.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Single report column definition for both table views and PDF generation. */
public final class ReportColumn {
    public enum Alignment { LEFT, CENTER, RIGHT }

    /**
     * Unique within a list built by define; it also appears in the constructor's error message.
     */
    public final String field;
    public final String heading;
    public final int screenWidth;
    public final int landscapeWidth;
    public final int pdfWidth;
    public final Alignment alignment;
    public final boolean showOnScreen;
    public final boolean showInPdf;

    public ReportColumn(String field, String heading, int screenWidth, int landscapeWidth,
                        int pdfWidth, Alignment alignment, boolean showOnScreen, boolean showInPdf) {
        // All three widths must be positive even for a column hidden on one target, so width never
        // returns zero or less.
        if (field == null || field.trim().isEmpty() ||
                heading == null || heading.trim().isEmpty() ||
                screenWidth <= 0 || landscapeWidth <= 0 || pdfWidth <= 0 || alignment == null) {
            throw new IllegalArgumentException("Invalid report column: " + field);
        }
        this.field = field;
        this.heading = heading;
        this.screenWidth = screenWidth;
        this.landscapeWidth = landscapeWidth;
        this.pdfWidth = pdfWidth;
        this.alignment = alignment;
        this.showOnScreen = showOnScreen;
        this.showInPdf = showInPdf;
    }

    public static List<ReportColumn> define(ReportColumn... columns) {
        List<ReportColumn> list = new ArrayList<>();
        Set<String> fields = new HashSet<>();
        for (ReportColumn column : columns) {
            // HashSet.add returns false for a field already seen, so two columns both named
            // "amount" throw; a null column throws before its field is read.
            if (column == null || !fields.add(column.field)) {
                throw new IllegalArgumentException("Missing or duplicate report column");
            }
            list.add(column);
        }
        // The result is an unmodifiable view of a list built here, so callers cannot alter the
        // definitions.
        return Collections.unmodifiableList(list);
    }

    public static List<ReportColumn> visible(List<ReportColumn> columns, boolean pdf) {
        List<ReportColumn> visible = new ArrayList<>();
        for (ReportColumn column : columns) {
            // Input order is kept: pdf selects by showInPdf, otherwise by showOnScreen.
            if (pdf ? column.showInPdf : column.showOnScreen) visible.add(column);
        }
        return Collections.unmodifiableList(visible);
    }

    public int width(boolean pdf, boolean landscape) {
        // PDF width ignores orientation; landscape matters only on screen.
        return pdf ? pdfWidth : (landscape ? landscapeWidth : screenWidth);
    }
}
