/*
 * Launches MainActivity the way the harness's device setup prepares it, waits until it has passed
 * the licence check or shows a dialog, and prints the visible texts of the screen and of any
 * showing dialog. It then draws both into one bitmap and writes it to
 * target/screenshots/start.png.
 */
package com.quanefen.offlinesync;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): launches MainActivity as its launcher would, with the
 * stand-ins of stubs/ running, prints what the screen shows and writes target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHarness.device();
        MainActivity activity = AppHarness.launch();
        // Stops waiting as soon as the activity leaves the LICENCE screen or any dialog appears.
        AppHarness.until("the first screen after the licence check", () -> activity.screen != MainActivity.Screen.LICENCE || AppHarness.dialog() != null);
        View content = activity.getWindow().getDecorView();
        Dialog dialog = AppHarness.dialog();
        System.out.println("=== Screen ===\n" + AppHarness.texts(content));
        if (dialog != null && dialog.isShowing()) System.out.println("=== Dialog ===\n" + AppHarness.texts(dialog.getWindow().getDecorView()));
        int width = content.getWidth(), height = content.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The new ARGB bitmap starts transparent, so it is filled white before the content is
        // drawn.
        canvas.drawColor(Color.WHITE);
        content.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            // The dialog's decor view is measured by hand at exactly nine tenths of the content
            // width and at most the content height, then laid out, so it has a size to draw at.
            window.measure(View.MeasureSpec.makeMeasureSpec(width * 9 / 10, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
            window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
            // A translucent black fill over the screen imitates the dim behind a dialog.
            canvas.drawColor(0x88000000);
            // Moves the origin so the dialog is drawn centred on the content.
            canvas.translate((width - window.getWidth()) / 2f, (height - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        File out = new File("target/screenshots/start.png");
        // Creates target/screenshots if it is missing so that the stream can open.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }
}
