/*
 * Holds helpers shared by PDF reports for building file names and drawing single-line text that
 * must fit a width.
 */
package com.quanefen.offlinesync.pdf;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class PdfCommon {
    private PdfCommon() { }

    public static String filenamePart(String value) {
        if (value == null) return "Unknown";
        // Runs of non-letters and non-digits become one underscore, and edge underscores are
        // dropped, so "A & B Co." becomes A_B_Co.
        String cleaned = value.trim()
                .replaceAll("[^\\p{L}\\p{N}]+", "_")
                .replaceAll("_+", "_")
                .replaceAll("^_+|_+$", "");
        return cleaned.isEmpty() ? "Unknown" : cleaned;
    }

    public static void drawFittedText(Canvas canvas, Paint paint, String text, float x, float baseline, float width) {
        float originalSize = paint.getTextSize();
        // The text shrinks in half-point steps but stops near 7, so it may still overflow. The
        // caller's size is restored afterwards.
        while (paint.measureText(text) > width && paint.getTextSize() > 7f) {
            paint.setTextSize(paint.getTextSize() - 0.5f);
        }
        canvas.drawText(text, x, baseline, paint);
        paint.setTextSize(originalSize);
    }
}
