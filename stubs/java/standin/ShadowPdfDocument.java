/*
 * Stand-in for the device's PDF renderer (android.graphics.pdf.PdfDocument, whose natives
 * Robolectric lacks). Pages get a recording Canvas that tracks save/restore/translate/scale/clip
 * itself (works in LEGACY and NATIVE graphics mode) and records text, rectangles and lines;
 * writeTo emits a plain PDF 1.4 (Helvetica, WinAnsi, y flipped). Register it in
 * robolectric.properties: shadows=standin.ShadowPdfDocument
 */
package standin;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfDocument.Page;
import android.graphics.pdf.PdfDocument.PageInfo;
import dalvik.system.CloseGuard;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.*;
import org.robolectric.annotation.*;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    @RealObject private PdfDocument real;
    private final List<PageCanvas> finished = new ArrayList<>();
    private final List<PageInfo> infos = new ArrayList<>();
    private Page current; // the open page, if any
    private boolean closed;
    @Implementation protected Page startPage(PageInfo info) {
        if (closed) throw new IllegalStateException("document is closed!");
        if (current != null) throw new IllegalStateException("Previous page not finished!");
        if (info == null) throw new IllegalArgumentException("page cannot be null");
        return current = ReflectionHelpers.callConstructor(Page.class, // Page's constructor is private
                ClassParameter.from(Canvas.class, new PageCanvas(info)), ClassParameter.from(PageInfo.class, info));
    }
    @Implementation protected void finishPage(Page page) {
        if (closed) throw new IllegalStateException("document is closed!");
        if (page == null) throw new IllegalArgumentException("page cannot be null");
        if (page != current) throw new IllegalStateException("invalid page");
        finished.add((PageCanvas) page.getCanvas());
        infos.add(page.getInfo());
        current = null;
        ReflectionHelpers.setField(page, "mCanvas", null); // like the device: no canvas after finish
    }
    @Implementation protected List<PageInfo> getPages() { return Collections.unmodifiableList(infos); }
    @Implementation protected void close() {
        if (current != null) throw new IllegalStateException("Current page not finished!");
        if (!closed) ((CloseGuard) ReflectionHelpers.getField(real, "mCloseGuard")).close();
        closed = true;
    }
    /** Recorded canvases of the finished pages, for tests. */
    public List<PageCanvas> finishedPages() { return Collections.unmodifiableList(finished); }
    @Implementation protected void writeTo(OutputStream out) throws IOException {
        if (closed) throw new IllegalStateException("document is closed!");
        if (current != null) throw new IllegalStateException("Current page not finished!");
        // Objects: 1 catalog, 2 page tree, 3/4 fonts, then per page i: 5+2i page, 6+2i contents.
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n"), kids = new StringBuilder();
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < finished.size(); i++) kids.append(5 + 2 * i).append(" 0 R ");
        obj(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>");
        obj(pdf, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + finished.size() + " >>");
        obj(pdf, offsets, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        obj(pdf, offsets, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold /Encoding /WinAnsiEncoding >>");
        for (int i = 0; i < finished.size(); i++) {
            String ops = finished.get(i).ops.toString(); // Latin-1 only, so chars == bytes
            obj(pdf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + infos.get(i).getPageWidth() + " "
                    + infos.get(i).getPageHeight() + "] /Resources << /Font << /F1 3 0 R /F2 4 0 R >> >> /Contents "
                    + (6 + 2 * i) + " 0 R >>");
            obj(pdf, offsets, "<< /Length " + ops.length() + " >>\nstream\n" + ops + "\nendstream");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(offsets.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) pdf.append(String.format(Locale.ROOT, "%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        out.write(pdf.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    private static void obj(StringBuilder pdf, List<Integer> offsets, String body) {
        offsets.add(pdf.length());
        pdf.append(offsets.size()).append(" 0 obj\n").append(body).append("\nendobj\n");
    }

    /** Page canvas: records drawing as PDF operators; state is kept in page coordinates. */
    public static final class PageCanvas extends Canvas {
        private final int width, height;
        final StringBuilder ops = new StringBuilder();
        private final List<String> texts = new ArrayList<>();
        private final ArrayDeque<float[]> saved = new ArrayDeque<>();
        private float[] s; // translate x/y, scale x/y, clip left/top/right/bottom

        PageCanvas(PageInfo info) {
            width = info.getPageWidth(); height = info.getPageHeight();
            Rect c = info.getContentRect() != null ? info.getContentRect() : new Rect(0, 0, width, height);
            s = new float[] {c.left, c.top, 1, 1, c.left, c.top, c.right, c.bottom};
        }
        /** Every text drawn and not clipped away, in drawing order. */
        public List<String> texts() { return Collections.unmodifiableList(texts); }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public int getSaveCount() { return saved.size() + 1; }
        @Override public int save() { saved.push(s.clone()); return saved.size(); }
        @Override public int save(int flags) { return save(); }
        /**
         * Both saveLayer forms only push the transform and clip, ignoring the paint and alpha;
         * Android composites the layer with them.
         */
        @Override public int saveLayer(float l, float t, float r, float b, Paint p, int f) { return save(); }
        @Override public int saveLayerAlpha(float l, float t, float r, float b, int a, int f) { return save(); }
        @Override public void restore() { if (saved.isEmpty()) throw new IllegalStateException("Underflow in restore"); s = saved.pop(); }
        @Override public void restoreToCount(int n) { if (n < 1) throw new IllegalArgumentException("Underflow"); while (saved.size() >= n) s = saved.pop(); }
        @Override public void translate(float dx, float dy) { s[0] += s[2] * dx; s[1] += s[3] * dy; }
        @Override public void scale(float sx, float sy) { s[2] *= sx; s[3] *= sy; }
        @Override public boolean clipRect(float l, float t, float r, float b) {
            s[4] = Math.max(s[4], x(Math.min(l, r))); s[5] = Math.max(s[5], y(Math.min(t, b)));
            s[6] = Math.min(s[6], x(Math.max(l, r))); s[7] = Math.min(s[7], y(Math.max(t, b)));
            return s[4] < s[6] && s[5] < s[7];
        }
        @Override public boolean clipRect(int l, int t, int r, int b) { return clipRect((float) l, t, r, b); }
        @Override public boolean clipRect(Rect r) { return clipRect((float) r.left, r.top, r.right, r.bottom); }
        @Override public boolean clipRect(RectF r) { return clipRect(r.left, r.top, r.right, r.bottom); }
        @Override public boolean getClipBounds(Rect out) { // StaticLayout.draw draws only lines inside this
            if (out != null) out.set((int) Math.floor((s[4] - s[0]) / s[2]), (int) Math.floor((s[5] - s[1]) / s[3]),
                    (int) Math.ceil((s[6] - s[0]) / s[2]), (int) Math.ceil((s[7] - s[1]) / s[3]));
            return s[4] < s[6] && s[5] < s[7];
        }
        @Override public void drawText(char[] t, int i, int n, float x, float y, Paint p) { text(new String(t, i, n), x, y, p); }
        @Override public void drawText(String t, float x, float y, Paint p) { text(t, x, y, p); }
        @Override public void drawText(String t, int b, int e, float x, float y, Paint p) { text(t.substring(b, e), x, y, p); }
        @Override public void drawText(CharSequence t, int b, int e, float x, float y, Paint p) { text(t.subSequence(b, e).toString(), x, y, p); }
        /**
         * Text runs here drop the context range and the rtl flag and print the chars in stored
         * order; Android shapes a run with its context and direction.
         */
        @Override public void drawTextRun(char[] t, int i, int n, int ci, int cn, float x, float y, boolean rtl, Paint p) { text(new String(t, i, n), x, y, p); }
        @Override public void drawTextRun(CharSequence t, int b, int e, int cb, int ce, float x, float y, boolean rtl, Paint p) { text(t.subSequence(b, e).toString(), x, y, p); }
        @Override public void drawRect(float l, float t, float r, float b, Paint p) {
            // FILL_AND_STROKE counts as a fill here, so only the fill is drawn; Android also
            // strokes the outline. Rectangles also ignore the clip here, while Android clips them.
            boolean stroke = p.getStyle() == Paint.Style.STROKE;
            ops.append(color(p, stroke)).append(String.format(Locale.ROOT, "%.2f w %.2f %.2f %.2f %.2f re %s\n",
                    p.getStrokeWidth() * s[2], x(l), height - y(b), (r - l) * s[2], (b - t) * s[3], stroke ? "S" : "f"));
        }
        @Override public void drawRect(Rect r, Paint p) { drawRect(r.left, r.top, r.right, r.bottom, p); }
        @Override public void drawRect(RectF r, Paint p) { drawRect(r.left, r.top, r.right, r.bottom, p); }
        /**
         * Lines are written whatever the clip, whereas Android clips them.
         */
        @Override public void drawLine(float x0, float y0, float x1, float y1, Paint p) {
            ops.append(color(p, true)).append(String.format(Locale.ROOT, "%.2f w %.2f %.2f m %.2f %.2f l S\n",
                    p.getStrokeWidth() * s[2], x(x0), height - y(y0), x(x1), height - y(y1)));
        }
        private static final int[] HELVETICA = { // Helvetica widths of ' '..'~' (1/1000 em)
            278, 278, 355, 556, 556, 889, 667, 191, 333, 333, 389, 584, 278, 333, 278, 278, 556, 556, 556, 556,
            556, 556, 556, 556, 556, 556, 278, 278, 584, 584, 584, 556, 1015, 667, 667, 722, 722, 667, 611, 778,
            722, 278, 500, 667, 556, 833, 722, 778, 667, 778, 722, 667, 611, 722, 667, 944, 667, 667, 611, 278,
            278, 278, 469, 556, 333, 556, 556, 500, 556, 556, 278, 556, 556, 222, 222, 500, 222, 833, 556, 556,
            556, 556, 333, 500, 278, 556, 500, 722, 500, 500, 500, 334, 260, 334, 584};
        private float x(float v) { return s[0] + s[2] * v; }
        private float y(float v) { return s[1] + s[3] * v; }
        private static String color(Paint p, boolean stroke) {
            int c = p.getColor();
            return String.format(Locale.ROOT, "%.3f %.3f %.3f %s ", Color.red(c) / 255f, Color.green(c) / 255f,
                    Color.blue(c) / 255f, stroke ? "RG" : "rg");
        }

        private void text(String t, float lx, float ly, Paint p) {
            float size = p.getTextSize() > 0 ? p.getTextSize() : 12; // LEGACY-mode Paint copies lose the size
            StringBuilder lit = new StringBuilder();
            int em = 0; // width in Helvetica 1/1000 em, for CENTER/RIGHT alignment (same in both modes)
            for (char ch : t.toCharArray()) {
                // Chars outside printable Latin-1 are written as '?', and only Helvetica or
                // Helvetica-Bold is named, whatever the Paint's typeface. Android's PDF draws the
                // typeface's own glyphs.
                char c = ch < 0x20 || (ch >= 0x7f && ch < 0xa0) || ch > 0xff ? '?' : ch;
                em += c < 0x7f ? HELVETICA[c - 0x20] : 556;
                lit.append(c == '(' || c == ')' || c == '\\' ? "\\" + c : String.valueOf(c));
            }
            if (p.getTextAlign() != Paint.Align.LEFT) {
                lx -= em * size / 1000f * (p.getTextAlign() == Paint.Align.CENTER ? 0.5f : 1f);
            }
            float px = x(lx), py = y(ly);
            if (py < s[5] || py > s[7] || px >= s[6]) return; // baseline clipped away: not visible
            texts.add(t);
            boolean bold = p.isFakeBoldText() || (p.getTypeface() != null && p.getTypeface().isBold());
            ops.append(color(p, false)).append(String.format(Locale.ROOT, "BT /%s %.2f Tf %.4f 0 0 %.4f %.2f %.2f Tm (%s) Tj ET\n",
                    bold ? "F2" : "F1", size, Math.abs(s[2]), Math.abs(s[3]), px, height - py, lit));
        }
    }
}
