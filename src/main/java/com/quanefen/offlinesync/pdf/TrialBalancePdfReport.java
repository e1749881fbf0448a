/*
 * Builds a paginated trial balance PDF from account entries and returns the written file. create
 * reads layout sizes and colours from resources and checks them, then calls tbsPdfPages, which
 * sorts the entries and splits them into per-page rows grouped by account type and city area, with
 * header and subtotal rows. Each page is then drawn in order: headings on the first page only,
 * subtitles and the column header on every page, the grouped rows, grand totals on the last page
 * only, and a page footer. The caller's PdfExportProgress gets begin once, records after each
 * page, and finalizing before the file write.
 */
package com.quanefen.offlinesync.pdf;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;

import com.quanefen.offlinesync.R;
import com.quanefen.offlinesync.common.DateUtils;
import com.quanefen.offlinesync.common.NumberUtils;
import com.quanefen.offlinesync.common.ReportColumn;
import com.quanefen.offlinesync.tbs.TbsColumnSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TrialBalancePdfReport {

    /**
     * One account line; a positive balance is shown as debit and a negative one as credit, and
     * balances within 0.005 of zero count as neither.
     */
    public static final class Entry {
        final String id, name, type, area;
        final double balance;
        final String contact;

        public Entry(String id, String name, double balance, String type, String area, String contact) {
            this.contact = contact; this.id = id; this.name = name; this.balance = balance; this.type = type; this.area = area;
        }
    }

    /**
     * A single drawn row. Header rows carry a null entry and zero amounts, total rows carry summed
     * amounts, and only account rows reference an Entry.
     */
    private static final class TbsPdfRow {
        final int kind; // 0=account, 1=type header, 2=city header, 3=city total, 4=type total
        final String label;
        final Entry entry;
        final double dr, cr;

        TbsPdfRow(int kind, String label, Entry entry, double dr, double cr) {
            this.kind = kind;
            this.label = label;
            this.entry = entry;
            this.dr = dr;
            this.cr = cr;
        }
    }

    private final Activity activity;

    public TrialBalancePdfReport(Activity activity) {
        this.activity = activity;
    }

    /**
     * Sorts the caller's list in place, then groups it as type → area → accounts. Each area gets a
     * header, its accounts and an area total, and each type ends with a type total. With empty
     * input it returns one empty page, so create still draws a single page with headings and zero
     * totals.
     */
    private ArrayList<ArrayList<TbsPdfRow>> tbsPdfPages(ArrayList<Entry> rows, int maxRows) {
        // Orders by type, area and name, ignoring case, with id as the final tie-break. Any null
        // type, area or name throws NullPointerException here.
        Collections.sort(rows, (a, b) -> {
            int result = a.type.compareToIgnoreCase(b.type);
            if (result == 0) result = a.area.compareToIgnoreCase(b.area);
            if (result == 0) result = a.name.compareToIgnoreCase(b.name);
            return result != 0 ? result : a.id.compareTo(b.id);
        });
        ArrayList<ArrayList<TbsPdfRow>> pages = new ArrayList<>();
        ArrayList<TbsPdfRow> page = new ArrayList<>();
        pages.add(page);
        int index = 0;
        while (index < rows.size()) {
            String currentType = rows.get(index).type;
            double typeDr = 0, typeCr = 0;
            boolean first = true;
            // The grouping uses equalsIgnoreCase to match the case-insensitive sort, so "Bank" and
            // "BANK" fall in one group.
            while (index < rows.size() && currentType.equalsIgnoreCase(rows.get(index).type)) {
                String currentArea = rows.get(index).area;
                double areaDr = 0, areaCr = 0;
                // Before a new area starts, the page is changed if fewer than three slots remain.
                // With maxRows 36, a page already holding 34 rows moves on, so an area never
                // begins with its header stranded at the bottom.
                if (page.size() > maxRows - 3) {
                    page = new ArrayList<>();
                    pages.add(page);
                    // Resetting first makes the type header repeat at the top of each page where
                    // an area of that type starts.
                    first = true;
                }
                if (first) {
                    page.add(new TbsPdfRow(1, "Account Type: " + currentType, null, 0, 0));
                    first = false;
                }
                page.add(new TbsPdfRow(2, "City / Area: " + currentArea, null, 0, 0));
                while (index < rows.size() && currentType.equalsIgnoreCase(rows.get(index).type)
                        && currentArea.equalsIgnoreCase(rows.get(index).area)) {
                    // A break in the middle of an area repeats both headers, marked continued, so
                    // every page shows which group its accounts belong to.
                    if (page.size() >= maxRows) {
                        page = new ArrayList<>();
                        pages.add(page);
                        page.add(new TbsPdfRow(1, "Account Type: " + currentType + " (continued)", null, 0, 0));
                        page.add(new TbsPdfRow(2, "City / Area: " + currentArea + " (continued)", null, 0, 0));
                    }
                    Entry row = rows.get(index++);
                    // The 0.005 threshold drops rounding dust. A balance of 0.004 gives dr 0 and
                    // cr 0, and -12.5 gives dr 0 and cr 12.5.
                    double dr = row.balance > .005D ? row.balance : 0;
                    double cr = row.balance < -.005D ? -row.balance : 0;
                    areaDr += dr;
                    areaCr += cr;
                    page.add(new TbsPdfRow(0, row.name, row, dr, cr));
                }
                // Total rows are appended without a size check, so they stay on the page that
                // holds the group's last account.
                page.add(new TbsPdfRow(3, currentArea + " Total", null, areaDr, areaCr));
                typeDr += areaDr;
                typeCr += areaCr;
            }
            page.add(new TbsPdfRow(4, currentType + " TOTAL", null, typeDr, typeCr));
        }
        return pages;
    }

    /**
     * Maps a logical layout key to an integer resource, read fresh on each call. An unknown key
     * throws IllegalArgumentException.
     */
    private int getPdfDimension(String logicalName) {
        switch (logicalName) {
            case "page_width": return activity.getResources().getInteger(R.integer.tbs_pdf_page_width);
            case "page_height": return activity.getResources().getInteger(R.integer.tbs_pdf_page_height);
            case "margin": return activity.getResources().getInteger(R.integer.tbs_pdf_margin);
            case "header_height": return activity.getResources().getInteger(R.integer.tbs_pdf_header_height);
            case "row_height": return activity.getResources().getInteger(R.integer.tbs_pdf_row_height);
            case "business_font": return activity.getResources().getInteger(R.integer.tbs_pdf_business_font);
            case "distribution_font": return activity.getResources().getInteger(R.integer.tbs_pdf_distribution_font);
            case "title_font": return activity.getResources().getInteger(R.integer.tbs_pdf_title_font);
            case "subtitle_font": return activity.getResources().getInteger(R.integer.tbs_pdf_subtitle_font);
            case "column_font": return activity.getResources().getInteger(R.integer.tbs_pdf_column_font);
            case "body_font": return activity.getResources().getInteger(R.integer.tbs_pdf_body_font);
            case "total_font": return activity.getResources().getInteger(R.integer.tbs_pdf_total_font);
            case "footer_font": return activity.getResources().getInteger(R.integer.tbs_pdf_footer_font);
            case "title_gap": return activity.getResources().getInteger(R.integer.tbs_pdf_title_gap);
            case "table_gap": return activity.getResources().getInteger(R.integer.tbs_pdf_table_gap);
            default: throw new IllegalArgumentException(logicalName);
        }
    }

    /**
     * Maps a logical colour key to a colour resource. Unknown keys throw IllegalArgumentException,
     * so any kind-to-colour mapping in create must use these names.
     */
    private int getPdfColor(String logicalName) {
        switch (logicalName) {
            case "accent": return activity.getResources().getColor(R.color.tbs_pdf_accent);
            case "subtitle": return activity.getResources().getColor(R.color.tbs_pdf_subtitle);
            case "header": return activity.getResources().getColor(R.color.tbs_pdf_header);
            case "type": return activity.getResources().getColor(R.color.tbs_pdf_type);
            case "area": return activity.getResources().getColor(R.color.tbs_pdf_area);
            case "type_total": return activity.getResources().getColor(R.color.tbs_pdf_type_total);
            case "area_total": return activity.getResources().getColor(R.color.tbs_pdf_area_total);
            case "row": return activity.getResources().getColor(R.color.tbs_pdf_row);
            case "body": return activity.getResources().getColor(R.color.tbs_pdf_body);
            case "white": return activity.getResources().getColor(R.color.tbs_pdf_white);
            case "total": return activity.getResources().getColor(R.color.tbs_pdf_total);
            case "footer": return activity.getResources().getColor(R.color.tbs_pdf_footer);
            default: throw new IllegalArgumentException(logicalName);
        }
    }

    /**
     * Only "title" is recognised; any other key throws IllegalArgumentException.
     */
    private String getPdfString(String logicalName) {
        switch (logicalName) {
            case "title": return activity.getString(R.string.tbs_pdf_title);
            default: throw new IllegalArgumentException(logicalName);
        }
    }

    /**
     * Picks the column that carries group and total labels. It returns the first "name" column at
     * once, or else the last "id" column, or -1. For example, [id, name, debit] gives 1, [id,
     * debit] gives 0, and [debit, credit] gives -1.
     */
    private static int labelColumn(List<ReportColumn> columns) {
        int fallback = -1;
        for (int index = 0; index < columns.size(); index++) {
            if ("name".equals(columns.get(index).field)) return index;
            if ("id".equals(columns.get(index).field)) fallback = index;
        }
        return fallback;
    }

    /**
     * Places text inside a cell by alignment: centred on the cell midpoint, right-aligned 9 from
     * the right border, or left-aligned 6 from the left border. The width is reduced by matching
     * padding and kept at least 1 so drawFittedText always gets a positive width.
     */
    private static void drawCell(Canvas canvas, Paint paint, ReportColumn column, String value, int left, int width, float baseline) {
        Paint.Align align = column.alignment == ReportColumn.Alignment.CENTER ? Paint.Align.CENTER
                : column.alignment == ReportColumn.Alignment.RIGHT ? Paint.Align.RIGHT : Paint.Align.LEFT;
        paint.setTextAlign(align);
        float x = align == Paint.Align.CENTER ? left + width / 2f
                : align == Paint.Align.RIGHT ? left + width - 9 : left + 6;
        int available = align == Paint.Align.CENTER ? width - 8 : align == Paint.Align.RIGHT ? width - 14 : width - 12;
        PdfCommon.drawFittedText(canvas, paint, value, x, baseline, Math.max(1, available));
        // The Paint is shared by all later drawing, so the alignment goes back to LEFT before
        // returning.
        paint.setTextAlign(Paint.Align.LEFT);
    }

    /**
     * fileName is expected to end in a four-character extension such as ".pdf", because the suffix
     * is cut by length. A name shorter than four characters throws StringIndexOutOfBoundsException
     * when the file already exists.
     */
    public File create(ArrayList<Entry> entries, String side, String date, String distribution, String database, String type, String area, String fileName, PdfExportProgress progress) throws Exception {
        File directory = new File(activity.getCacheDir(), "ledger_pdf");
        if (!directory.exists() && !directory.mkdirs()) throw new Exception("Cannot create PDF folder");
        File file = new File(directory, fileName);
        // Never overwrites an earlier export: if "tbs.pdf" exists, it tries "tbs_2.pdf", then
        // "tbs_3.pdf", and so on until one is free.
        if (file.exists()) {
            String baseName = fileName.substring(0, fileName.length() - 4);
            int counter = 2;
            do {
                file = new File(directory, baseName + "_" + counter + ".pdf");
                counter++;
            } while (file.exists());
        }

        // The finally block closes the document on every path, including validation failures.
        PdfDocument document = new PdfDocument();
        try {
            final int pageWidth = getPdfDimension("page_width"), pageHeight = getPdfDimension("page_height"), margin = getPdfDimension("margin");
            List<ReportColumn> columns = TbsColumnSettings.columns(true, side);
            int[] widths = TbsColumnSettings.pdfWidths(columns, pageWidth - margin * 2);
            final int rightEdge = pageWidth - margin;
            // Group headers and totals need a label column, so a layout with neither ID nor name
            // is rejected before any drawing starts.
            if (labelColumn(columns) < 0) throw new IllegalArgumentException("Keep ID or Account Name visible in TBS PDF for group labels");
            final int rowHeight = getPdfDimension("row_height"), headerHeight = getPdfDimension("header_height");
            // Adds up the vertical space above the first table as it is drawn on page one: three
            // heading lines, two subtitle lines, five title gaps, the table gap and the column
            // header, all below the margin.
            int firstTableTop = margin + getPdfDimension("business_font") + getPdfDimension("distribution_font")
                    + getPdfDimension("title_font") + getPdfDimension("subtitle_font") * 2
                    + getPdfDimension("title_gap") * 5 + getPdfDimension("table_gap") + headerHeight;
            // Rows per page come from the space below the first table, less 65 reserved for grand
            // totals and the footer, less two spare rows, capped at 36. With height 842, margin
            // 30, table top 200 and row height 20, that gives (842-30-65-200)/20-2 = 25. Later
            // pages reuse this count even though they have no first-page headings.
            int maxRows = Math.min(36, (pageHeight - margin - 65 - firstTableTop) / Math.max(1, rowHeight) - 2);
            // Rejects resource values that cannot hold text: rows must be at least 3 taller than
            // the body font, the header at least 3 taller than the column font, and at least five
            // rows must fit.
            if (margin < 0 || rightEdge > pageWidth - margin || maxRows < 5
                    || rowHeight < getPdfDimension("body_font") + 3
                    || headerHeight < getPdfDimension("column_font") + 3
                    || getPdfDimension("title_gap") < 0) {
                throw new IOException("Invalid TBS PDF dimensions; check tbs_pdf_settings.xml");
            }
            progress.begin(entries.size());
            // entries is sorted in place by this call. The grand totals below do not depend on
            // order.
            ArrayList<ArrayList<TbsPdfRow>> rows = tbsPdfPages(entries, maxRows);
            int totalPages = rows.size();
            double totalDebit = 0, totalCredit = 0;
            // Uses the same 0.005 threshold as tbsPdfPages, so the grand totals equal the sum of
            // the printed type totals.
            for (Entry entry : entries) {
                if (entry.balance > .005D) totalDebit += entry.balance; else if (entry.balance < -.005D) totalCredit += -entry.balance;
            }
            int recordsDone = 0;
            for (int pageNo = 0; pageNo < totalPages; pageNo++) {
                PdfDocument.Page pdfPage = document.startPage(new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNo + 1).create());
                Canvas canvas = pdfPage.getCanvas();
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setTextAlign(Paint.Align.LEFT);
                paint.setTypeface(Typeface.DEFAULT_BOLD);
                // y is the running vertical cursor; each text line adds its font size before
                // drawing so the value acts as the baseline.
                int y = margin;
                // Business name, distribution and report title appear on page one only; this
                // matches the extra height counted in firstTableTop.
                if (pageNo == 0) {
                    paint.setColor(getPdfColor("accent"));
                    paint.setTextSize(getPdfDimension("business_font"));
                    y += getPdfDimension("business_font");
                    PdfCommon.drawFittedText(canvas, paint, database, margin + 5, y, pageWidth - margin * 2 - 10);
                    y += getPdfDimension("title_gap");
                    paint.setColor(getPdfColor("subtitle"));
                    paint.setTextSize(getPdfDimension("distribution_font"));
                    y += getPdfDimension("distribution_font");
                    PdfCommon.drawFittedText(canvas, paint, distribution, margin + 5, y, pageWidth - margin * 2 - 10);
                    y += getPdfDimension("title_gap");
                    paint.setColor(getPdfColor("accent"));
                    paint.setTextSize(getPdfDimension("title_font"));
                    y += getPdfDimension("title_font");
                    PdfCommon.drawFittedText(canvas, paint, getPdfString("title"), margin + 5, y, pageWidth - margin * 2 - 10);
                    y += getPdfDimension("title_gap");
                }
                // Balance date and filter lines repeat on every page so each page can stand on its
                // own.
                paint.setColor(getPdfColor("subtitle"));
                paint.setTypeface(Typeface.DEFAULT);
                paint.setTextSize(getPdfDimension("subtitle_font"));
                y += getPdfDimension("subtitle_font");
                PdfCommon.drawFittedText(canvas, paint, "Balance Date: " + DateUtils.pakistanDateDashed(date), margin + 5, y, pageWidth - margin * 2 - 10);
                y += getPdfDimension("title_gap");
                y += getPdfDimension("subtitle_font");
                PdfCommon.drawFittedText(canvas, paint, "Account Type: " + type + "  |  City Area: " + area + "  |  Filter: " + side, margin + 5, y, pageWidth - margin * 2 - 10);
                y += getPdfDimension("title_gap") + getPdfDimension("table_gap");
                paint.setColor(getPdfColor("header"));
                canvas.drawRect(margin, y, rightEdge, y + headerHeight, paint);
                paint.setColor(getPdfColor("white"));
                paint.setTextSize(getPdfDimension("column_font"));
                paint.setTypeface(Typeface.DEFAULT_BOLD);
                paint.setTextAlign(Paint.Align.CENTER);
                int x = margin;
                for (int i = 0; i < columns.size(); i++) {
                    // Centres text vertically: ascent is negative, so with header height 20,
                    // ascent -9 and descent 2, the baseline sits at y + 13.5.
                    PdfCommon.drawFittedText(canvas, paint, columns.get(i).heading, x + widths[i] / 2f, y + (headerHeight - paint.ascent() - paint.descent()) / 2f, widths[i] - 8);
                    x += widths[i];
                }
                paint.setTextAlign(Paint.Align.LEFT);
                y += headerHeight;
                for (TbsPdfRow row : rows.get(pageNo)) {
                    Entry entry = row.entry;
                    // Row background follows kind: type header, area header, type total, area
                    // total, and otherwise a plain account row.
                    paint.setColor(getPdfColor(row.kind == 1 ? "type" : row.kind == 2 ? "area" : row.kind == 4 ? "type_total" : row.kind == 3 ? "area_total" : "row"));
                    canvas.drawRect(margin, y, rightEdge, y + rowHeight, paint);
                    // Type headers use white text to contrast with their background; all other
                    // rows use the body colour.
                    paint.setColor(getPdfColor(row.kind == 1 ? "white" : "body"));
                    paint.setTypeface(Typeface.DEFAULT_BOLD);
                    paint.setTextSize(getPdfDimension("body_font"));
                    float baseline = y + (rowHeight - paint.ascent() - paint.descent()) / 2f;
                    // Group headers ignore the columns and span the full table width.
                    if (row.kind == 1 || row.kind == 2) {
                        paint.setTextAlign(Paint.Align.LEFT);
                        PdfCommon.drawFittedText(canvas, paint, row.label, margin + 6, baseline, rightEdge - margin - 12);
                    } else {
                        int lx = margin;
                        int labelIndex = labelColumn(columns);
                        // For total rows whose first two columns are id then name, the label is
                        // drawn once across both cells, and the loop below skips cells 0 and 1.
                        boolean bridgeDetails = entry == null && columns.size() > 1
                                && "id".equals(columns.get(0).field)
                                && "name".equals(columns.get(1).field);
                        if (bridgeDetails) {
                            paint.setTextAlign(Paint.Align.LEFT);
                            PdfCommon.drawFittedText(canvas, paint, row.label, margin + 6, baseline,
                                    widths[0] + widths[1] - 12);
                        }
                        for (int i = 0; i < columns.size(); i++) {
                            ReportColumn column = columns.get(i);
                            String value;
                            if (entry != null) {
                                // Account rows take each cell's text from TbsColumnSettings.value,
                                // given the entry fields and the already-split debit and credit
                                // amounts.
                                value = TbsColumnSettings.value(column.field, entry.id, entry.name,
                                        entry.contact, NumberUtils.money(row.dr),
                                        NumberUtils.money(row.cr), NumberUtils.money(0));
                            } else {
                                // Total rows fill only the amount columns and the label column;
                                // every other cell is left blank.
                                value = "debit".equals(column.field) ? NumberUtils.money(row.dr)
                                        : "credit".equals(column.field) ? NumberUtils.money(row.cr)
                                        : "zero".equals(column.field) ? NumberUtils.money(0)
                                        : i == labelIndex ? row.label : "";
                            }
                            if (!bridgeDetails || i > 1) drawCell(canvas, paint, column, value, lx, widths[i], baseline);
                            lx += widths[i];
                        }
                        // Only account rows count towards progress, so headers and totals do not
                        // inflate the record count.
                        if (entry != null) recordsDone++;
                    }
                    y += rowHeight;
                }
                // Grand totals are drawn on the last page only, just below its final row, in the
                // 65 points reserved by maxRows.
                if (pageNo == totalPages - 1) {
                    int totalY = y + getPdfDimension("total_font") + 8;
                    paint.setColor(getPdfColor("total"));
                    paint.setTypeface(Typeface.DEFAULT_BOLD);
                    paint.setTextSize(getPdfDimension("total_font"));
                    int lx = margin;
                    int labelIndex = labelColumn(columns);
                    boolean bridgeTotal = columns.size() > 1
                            && "id".equals(columns.get(0).field)
                            && "name".equals(columns.get(1).field);
                    // Mirrors the bridged row label: "Records: n" is left-aligned, leaving 85
                    // points at the right of the name column where "Net Total" is right-aligned
                    // within 80.
                    if (bridgeTotal) {
                        paint.setTextAlign(Paint.Align.LEFT);
                        PdfCommon.drawFittedText(canvas, paint, "Records: " + entries.size(), margin + 6, totalY,
                                widths[0] + widths[1] - 85);
                        paint.setTextAlign(Paint.Align.RIGHT);
                        PdfCommon.drawFittedText(canvas, paint, "Net Total",
                                margin + widths[0] + widths[1] - 6, totalY, 80);
                        paint.setTextAlign(Paint.Align.LEFT);
                    }
                    for (int i = 0; i < columns.size(); i++) {
                        ReportColumn column = columns.get(i);
                        String value = "debit".equals(column.field) ? NumberUtils.money(totalDebit)
                                : "credit".equals(column.field) ? NumberUtils.money(totalCredit)
                                : "zero".equals(column.field) ? NumberUtils.money(0)
                                : i == labelIndex ? "Records: " + entries.size()
                                + "   Net Total" : "";
                        if (!bridgeTotal || i > 1) drawCell(canvas, paint, column, value, lx, widths[i], totalY);
                        lx += widths[i];
                    }
                    paint.setTextAlign(Paint.Align.RIGHT);
                    // Prints the signed difference one line below the totals. For example, debit
                    // 1500 and credit 2000 pass -500 to balanceWithSide.
                    PdfCommon.drawFittedText(canvas, paint, "Net Balance: " + NumberUtils.balanceWithSide(totalDebit - totalCredit),
                            rightEdge - 9, totalY + getPdfDimension("total_font") + 8,
                            pageWidth - margin * 2 - 12);
                    paint.setTextAlign(Paint.Align.LEFT);
                }
                paint.setColor(getPdfColor("footer"));
                paint.setTextSize(getPdfDimension("footer_font"));
                paint.setTypeface(Typeface.DEFAULT);
                // The footer is drawn at a fixed 18 above the page bottom, independent of y.
                canvas.drawText("Page " + (pageNo + 1) + " of " + totalPages, margin + 5, pageHeight - 18, paint);
                // PdfDocument allows only one open page, so each page must be finished before the
                // next startPage.
                document.finishPage(pdfPage);
                progress.records(recordsDone);
            }
            progress.finalizing();
            // The output is written only after every page is finished; try-with-resources closes
            // the stream even if writeTo fails.
            try (FileOutputStream output = new FileOutputStream(file)) { document.writeTo(output); }
        } finally { document.close(); }
        return file;
    }
}
