/*
 * Renders a customer's ledger rows into a multi-page PDF in the app cache and returns the written
 * file. create picks a unique file name and reads page geometry, fonts and colors from resources.
 * It then builds one page per outer loop pass: a heading block, a column header band, and as many
 * rows as fit above a fixed bottom reserve. PdfExportProgress gets the row total up front, the
 * finished-row count after each page, and a finalizing notice before the write. A row too tall for
 * a page is split across pages line by line, and its cut positions are carried between pages in
 * shared loop state.
 */
package com.quanefen.offlinesync.pdf;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import androidx.core.content.ContextCompat;

import com.quanefen.offlinesync.R;
import com.quanefen.offlinesync.common.DateUtils;
import com.quanefen.offlinesync.common.NumberUtils;
import com.quanefen.offlinesync.common.ReportColumn;
import com.quanefen.offlinesync.ledger.LedgerColumnSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public final class LedgerPdfReport {
    private LedgerPdfReport() { }

    /**
     * Rows are string arrays in column order, and no row may hold more cells than there are
     * columns, because widths and alignments are looked up by cell index. Empty from or to strings
     * mean an open date range. If the page settings leave no room for a single text line, or the
     * margins are too wide for the page, the method throws IllegalArgumentException.
     */
    public static File create(Activity activity, String customerCode, String customerName,
                              String from, String to, PdfExportProgress progress,
                              ArrayList<String[]> data, List<ReportColumn> columns,
                              double closingBalance, String side, String profile,
                              String distribution) throws Exception {
        File folder = new File(activity.getCacheDir(), "ledger_pdf");
        if (!folder.exists() && !folder.mkdirs()) throw new Exception("Cannot create PDF folder");
        // Dashes in the dates become underscores, and empty bounds become Complete and All_Dates,
        // so the name still shows an open range.
        String fromPart = from.isEmpty() ? "Complete" : from.replace('-', '_');
        String toPart = to.isEmpty() ? "All_Dates" : to.replace('-', '_');
        String name = PdfCommon.filenamePart(customerName) + "_" + PdfCommon.filenamePart(customerCode) + "_Ledger_" +
                PdfCommon.filenamePart(profile) + "_" + PdfCommon.filenamePart(side) + "_" + fromPart + "_" + toPart + ".pdf";
        File out = new File(folder, name);
        // Existing files are never overwritten. If Name.pdf exists the loop tries Name_2.pdf and
        // then Name_3.pdf, always suffixing the base name rather than the previous candidate.
        int copy = 2;
        while (out.exists()) {
            out = new File(folder, name.substring(0, name.length() - 4) + "_" + copy + ".pdf");
            copy++;
        }

        final int bodyFont = activity.getResources().getInteger(R.integer.ledger_pdf_body_font);
        final int minRowHeight = activity.getResources().getInteger(R.integer.ledger_pdf_min_row_height);
        final int white = ContextCompat.getColor(activity, R.color.ledger_pdf_white);
        final int alternateRow = ContextCompat.getColor(activity, R.color.ledger_pdf_alternate_row);

        PdfDocument doc = new PdfDocument();

        final int pageWidth = activity.getResources().getInteger(R.integer.ledger_pdf_page_width);
        final int pageHeight = activity.getResources().getInteger(R.integer.ledger_pdf_page_height);
        final int margin = activity.getResources().getInteger(R.integer.ledger_pdf_margin);
        final int headerHeight = activity.getResources().getInteger(R.integer.ledger_pdf_header_height);
        // The check compares in long, so a huge margin cannot overflow int and slip past it.
        if (margin < 0 || pageWidth <= margin * 2L) throw new IllegalArgumentException("Invalid PDF page margins");

        int body = pageWidth - margin*2;
        String[] headings = new String[columns.size()];
        int[] w = LedgerColumnSettings.pdfWidths(columns, body);
        int[] alignment = new int[columns.size()];
        // If no column has the field description, continuation labels fall back to column 0. When
        // several columns match, the last one wins. balanceCol stays -1 when there is no balance
        // column.
        int descCol = 0;
        int balanceCol = -1;
        for (int col = 0; col < columns.size(); col++) {
            ReportColumn c = columns.get(col);
            headings[col] = c.heading;
            // Alignment is encoded as 0 left, 1 center and 2 right, and later mapped to
            // ALIGN_NORMAL, ALIGN_CENTER and ALIGN_OPPOSITE for each cell layout.
            alignment[col] = c.alignment == ReportColumn.Alignment.CENTER ? 1 :
                    c.alignment == ReportColumn.Alignment.RIGHT ? 2 : 0;
            if ("description".equals(c.field)) descCol = col;
            if ("balance".equals(c.field)) balanceCol = col;
        }
        // The closing balance is right-aligned 7 points inside the balance column's right edge.
        // With margin 20, widths 100, 200 and 80, and balance in the third column, closingX = 20 -
        // 7 + 100 + 200 + 80 = 393. Without a balance column it sits 7 points inside the right
        // margin.
        int closingX = pageWidth - margin - 7;
        if (balanceCol >= 0) {
            closingX = margin - 7;
            for (int col = 0; col <= balanceCol; col++) closingX += w[col];
        }
        // idx is the next row to place, and exported counts rows drawn in full. A split row counts
        // only once its last fragment is drawn.
        int y = 0, page = 0, idx = 0, exported = 0;
        progress.begin(data.size());

        boolean finished = false;
        // layouts and starts are non-null only while a row is being split: they hold that row's
        // cell layouts and the first undrawn line of each cell.
        StaticLayout[] layouts = null;
        int[] starts = null;
        Paint headerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        headerPaint.setColor(white);
        headerPaint.setTextSize(activity.getResources().getInteger(R.integer.ledger_pdf_column_font));
        headerPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        Paint headerFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        headerFill.setColor(ContextCompat.getColor(activity, R.color.ledger_pdf_accent));
        Paint grid = new Paint(Paint.ANTI_ALIAS_FLAG);
        grid.setColor(ContextCompat.getColor(activity, R.color.ledger_pdf_grid));
        grid.setStrokeWidth(1);
        Paint rowFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setColor(ContextCompat.getColor(activity, R.color.ledger_pdf_body_text));
        text.setTextSize(bodyFont);

        // Each pass draws exactly one page. The row loop leaves by break when the next row or
        // fragment does not fit, and finished decides whether another page follows.
        while (!finished) {
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, page + 1).create();
            PdfDocument.Page pg = doc.startPage(pageInfo);
            Canvas c = pg.getCanvas();
            y = margin;
            Paint title = new Paint(Paint.ANTI_ALIAS_FLAG);
            title.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            int titleGap = activity.getResources().getInteger(R.integer.ledger_pdf_title_gap);
            // Only the first page gets the profile, distribution and title lines, so later pages
            // have more room for rows.
            if (page == 0) {
                title.setColor(headerFill.getColor());
                title.setTextSize(activity.getResources().getInteger(R.integer.ledger_pdf_business_font));
                PdfCommon.drawFittedText(c, title, profile, margin, y - title.ascent(), pageWidth - margin * 2);
                y += (int) Math.ceil(title.descent() - title.ascent()) + titleGap;
                title.setTextSize(activity.getResources().getInteger(R.integer.ledger_pdf_distribution_font));
                title.setColor(ContextCompat.getColor(activity, R.color.ledger_pdf_subtitle));
                PdfCommon.drawFittedText(c, title, distribution, margin, y - title.ascent(), pageWidth - margin * 2);
                y += (int) Math.ceil(title.descent() - title.ascent()) + titleGap;
                title.setTextSize(activity.getResources().getInteger(R.integer.ledger_pdf_title_font));
                title.setColor(headerFill.getColor());
                c.drawText(activity.getString(R.string.ledger_pdf_title), margin, y - title.ascent(), title); y += (int) Math.ceil(title.descent() - title.ascent()) + titleGap;
            }
            Paint sub = new Paint(Paint.ANTI_ALIAS_FLAG); sub.setColor(ContextCompat.getColor(activity, R.color.ledger_pdf_subtitle));
            sub.setTextSize(activity.getResources().getInteger(R.integer.ledger_pdf_subtitle_font));
            PdfCommon.drawFittedText(c, sub, "Account: " + customerName + "    ID: " + customerCode, margin, y - sub.ascent(), pageWidth - margin * 2); y += (int) Math.ceil(sub.descent() - sub.ascent()) + titleGap;
            PdfCommon.drawFittedText(c, sub, "From: " + (from.isEmpty() ? "Complete" : DateUtils.pakistanDateDashed(from)) + "    To: " + (to.isEmpty() ? "Complete" : DateUtils.pakistanDateDashed(to)) + "    Filter: " + side, margin, y - sub.ascent(), pageWidth - margin * 2);
            y += (int) Math.ceil(sub.descent() - sub.ascent()) + activity.getResources().getInteger(R.integer.ledger_pdf_table_gap);

        int x = margin;
        // Paint.ascent is negative, so this baseline centers the heading glyphs vertically inside
        // the band of height headerHeight.
        float base = y + (headerHeight - headerPaint.ascent() - headerPaint.descent()) / 2f;
        for (int i = 0; i < headings.length; i++) {
            c.drawRect(x, y, x + w[i], y + headerHeight, headerFill);
            headerPaint.setTextAlign(Paint.Align.CENTER);
            c.drawText(headings[i], x + w[i] / 2f, base, headerPaint);
            x += w[i];
        }
        headerPaint.setTextAlign(Paint.Align.LEFT);
        y += headerHeight;
        // contentTop is where rows start on this page. A row that still does not fit when it
        // starts here is split instead of being moved.
        int contentTop = y;

        while (idx < data.size()) {
            String[] row = data.get(idx);
            // A row being continued reuses its layouts, so the loop below builds and measures
            // layouts only for new rows.
            StaticLayout[] prepared = layouts != null ? layouts : new StaticLayout[row.length];
            int height = minRowHeight;

            for (int i = 0; i < row.length; i++) {
                if (layouts == null) {
                    String value = row[i] == null ? "" : row[i].trim();
                    // The text keeps 7 points of padding on each side. The width is clamped to at
                    // least 1, so a very narrow column still gives StaticLayout a positive width.
                    int displayWidth = Math.max(1, w[i] - 14);
                    prepared[i] = StaticLayout.Builder.obtain(value, 0, value.length(), new TextPaint(text), displayWidth)
                            .setAlignment(alignment[i] == 1 ? Layout.Alignment.ALIGN_CENTER :
                                    alignment[i] == 2 ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_NORMAL)
                            .setIncludePad(true)
                            .build();
                    // Row height is the tallest cell plus 10 points, never below minRowHeight. With
                    // cells of 34 and 51 points and minRowHeight 30, the row is 61.
                    height = Math.max(height, prepared[i].getHeight() + 10);
                }
            }

            // Rows must end above pageHeight - 72, leaving room for the closing balance baseline
            // near pageHeight - 35 and the page number at pageHeight - 18.
            int availableForComplete = pageHeight - 72 - y;
            if (layouts == null && y + height <= pageHeight - 72) {
                // Stripes alternate by row index, so every fragment of a split row keeps the same
                // fill.
                int fillColor = idx % 2 == 0 ? white : alternateRow;
                x = margin;
                rowFill.setColor(fillColor);
                c.drawRect(margin, y, pageWidth - margin, y + height, rowFill);
                for (int i = 0; i < row.length; i++) {
                    c.save();
                    // The clip keeps each cell's text 4 points inside its edges, so it cannot
                    // paint over the grid lines.
                    c.clipRect(x + 4, y + 2, x + w[i] - 4, y + height - 2);

                    // Center the text block vertically inside the row.
                    float textY = y + ((height - prepared[i].getHeight()) / 2f);
                    c.translate(x + 7, textY);
                    prepared[i].draw(c);
                    c.restore();
                    x += w[i];
                    c.drawLine(x, y, x, y + height, grid);
                }
                c.drawLine(margin, y + height, pageWidth - margin, y + height, grid);
                y += height;
                idx++;
                exported++;
            } else {
                if (layouts == null) {
                    // A row that does not fit moves to the next page, unless it already starts at
                    // the top of a later page. Those pages all have the same header, so moving
                    // again would not help, and the row is split here instead. On the first page
                    // such a row is always moved once.
                    if (y == contentTop && page != 0) {
                        layouts = prepared;
                        starts = new int[row.length];
                    } else {
                        break;
                    }
                }

                // A nonzero start means earlier lines were drawn on a previous page, so this
                // fragment reserves a top strip for the Continued label.
                boolean hasCurrentContinuation = false;
                for (int start : starts) if (start > 0) hasCurrentContinuation = true;
                // Each label strip is one text line plus 4 points. The bottom strip is always
                // reserved while fitting, because whether lines remain is known only afterwards.
                int continuedHeight = (int) Math.ceil(text.descent() - text.ascent()) + 4;
                int continuedTop = hasCurrentContinuation ? continuedHeight : 0;
                int continuedBottom = continuedHeight;
                int textAvailable = availableForComplete - 10 - continuedTop - continuedBottom;
                int[] nextStarts = new int[row.length];
                int visibleHeight = 0;
                boolean advanced = false;
                boolean truncated = false;

                for (int i = 0; i < row.length; i++) {
                    StaticLayout layout = prepared[i];
                    int first = starts[i];
                    int last = first;
                    // Whole lines are taken while the span from the fragment's first line through
                    // the next line stays within textAvailable. A cell already fully drawn adds
                    // nothing.
                    while (last < layout.getLineCount() &&
                            layout.getLineTop(last + 1) - layout.getLineTop(first) <= textAvailable) {
                        last++;
                    }
                    nextStarts[i] = last;
                    if (last > first) {
                        advanced = true;
                        visibleHeight = Math.max(visibleHeight, layout.getLineTop(last) - layout.getLineTop(first));
                    }
                    if (last < layout.getLineCount()) truncated = true;
                }

                // Without this check, a page that fits no line would repeat forever without
                // advancing the row.
                if (!advanced) {
                    throw new IllegalArgumentException("PDF settings leave no room for a single text line; adjust page size or font.");
                }

                int continuedNext = truncated ? continuedBottom : 0;
                height = Math.max(minRowHeight, visibleHeight + 10 + continuedTop + continuedNext);
                // minRowHeight can still push the fragment past the bottom reserve, so the export
                // stops instead of drawing off the printable area.
                if (height > pageHeight - 72 - y) {
                    throw new IllegalArgumentException("PDF minimum row height exceeds printable area.");
                }
                int fillColor = idx % 2 == 0 ? white : alternateRow;
                x = margin;
                rowFill.setColor(fillColor);
                c.drawRect(margin, y, pageWidth - margin, y + height, rowFill);

                for (int i = 0; i < row.length; i++) {
                    StaticLayout layout = prepared[i];
                    int first = starts[i];
                    int last = nextStarts[i];
                    if (last > first) {
                        float fragmentTop = layout.getLineTop(first);
                        float fragmentHeight = layout.getLineTop(last) - fragmentTop;
                        c.save();
                        c.clipRect(x + 4, y + 5 + continuedTop, x + w[i] - 4,
                                y + 5 + continuedTop + fragmentHeight);
                        // The layout is shifted so that line first lands 5 points plus the top
                        // strip below the row top. The clip hides lines before first and from last
                        // onward.
                        c.translate(x + 7, y + 5 + continuedTop - fragmentTop);
                        layout.draw(c);
                        c.restore();
                    }

                    // Continuation labels appear only in the description column, or in column 0
                    // when there is none.
                    if (i == descCol) {
                        if (hasCurrentContinuation) {
                            PdfCommon.drawFittedText(c, text, "Continued...", x + 7, y + 3 - text.ascent(), w[i] - 14);
                        }
                        if (truncated) {
                            PdfCommon.drawFittedText(c, text, "Continued on next page...", x + 7,
                                    y + height - 3 - text.descent(), w[i] - 14);
                        }
                    }
                    x += w[i];
                    c.drawLine(x, y, x, y + height, grid);
                }
                c.drawLine(margin, y + height, pageWidth - margin, y + height, grid);
                y += height;
                // The remaining lines wait in starts. On the next page y equals contentTop and
                // layouts is non-null, so the row goes straight back into this split path.
                if (truncated) {
                    starts = nextStarts;
                    break;
                }
                layouts = null;
                starts = null;
                idx++;
                exported++;
            }
        }

        // With no rows, the first page shows a notice, and finished becomes true at once, so only
        // one page is made.
        if (data.isEmpty()) {
            text.setTextSize(16); c.drawText("No ledger entries found for this customer.", margin, y + 28, text); text.setTextSize(bodyFont);
        }
        finished = idx >= data.size();
        // The closing balance is printed once, on the page where the last row ends, and never for
        // an empty ledger.
        if (finished && !data.isEmpty()) {
            Paint closing = new Paint(Paint.ANTI_ALIAS_FLAG);
            closing.setColor(ContextCompat.getColor(activity, R.color.ledger_pdf_accent));
            closing.setTextSize(activity.getResources().getInteger(R.integer.ledger_pdf_closing_font));
            closing.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            closing.setTextAlign(Paint.Align.RIGHT);
            String closingText = "Closing Balance: " + NumberUtils.balanceWithSide(closingBalance);
            // Text wider than the room between the left margin and closingX falls back to the
            // right-margin anchor.
            if (closing.measureText(closingText) > closingX - margin) closingX = pageWidth - margin - 7;
            // The baseline sits 28 points below the last row, capped so it stays above the footer.
            c.drawText(closingText, closingX, Math.min(y + 28, pageHeight - 35), closing);
        }
        Paint footer = new Paint(Paint.ANTI_ALIAS_FLAG);
        footer.setTextSize(activity.getResources().getInteger(R.integer.ledger_pdf_footer_font)); footer.setColor(ContextCompat.getColor(activity, R.color.ledger_pdf_footer));
        c.drawText("Page " + (page + 1), pageWidth - 100, pageHeight - 18, footer);
            doc.finishPage(pg); page++; progress.records(exported);
        }

        progress.finalizing();
        // The document is closed even when opening or writing the file fails, and the exception
        // still reaches the caller.
        try (FileOutputStream fos = new FileOutputStream(out)) { doc.writeTo(fos); }
        finally { doc.close(); }
        return out;
    }
}
