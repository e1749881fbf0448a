/*
 * Draws one of four small looping figures in a 100 by 48 unit space centred in the view, and
 * redraws itself about every 40 ms while it can be seen. setKind picks the figure. onDraw turns
 * uptime into a phase angle and posts its own next frame only while visible. The focus and
 * visibility callbacks invalidate the view to restart that loop once it has stopped.
 */
package com.quanefen.offlinesync.dashboard;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public final class DashboardAnimation extends View {
    /**
     * One full phase cycle: an uptime remainder of 600 ms gives angle 600 / 2400 × 2π = π/2.
     */
    public static final long CYCLE_MS = 2400L;
    /**
     * Delay before the next self-posted frame, so at most 25 frames per second.
     */
    public static final long FRAME_INTERVAL_MS = 40L;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int kind;

    public DashboardAnimation(Context context, AttributeSet attributes) {
        super(context, attributes);
    }

    public void setKind(int kind) {
        this.kind = kind;
        invalidate();
    }

    @Override public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) invalidate();
    }

    @Override protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE) invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Animator settings are checked only from API 26. If any condition fails, the figure is
        // drawn once at angle 0 and no next frame is posted.
        boolean visible = isShown()
                && hasWindowFocus()
                && getWindowVisibility() == View.VISIBLE
                && (Build.VERSION.SDK_INT < 26 || ValueAnimator.areAnimatorsEnabled());
        double angle = visible
                ? (SystemClock.uptimeMillis() % CYCLE_MS) * 2D * Math.PI / CYCLE_MS
                : 0D;
        // Fits the design space without distortion: a 200 by 48 px view gives min(2, 1) = 1.
        float scale = Math.min(getWidth() / 100F, getHeight() / 48F);
        canvas.save();
        canvas.translate(getWidth() / 2F, getHeight() / 2F);
        canvas.scale(scale, scale);
        paint.setColor(0xFFF8DF9D);
        paint.setStyle(Paint.Style.FILL);
        if (kind == 0) {
            for (int i = 0; i < 4; i++) {
                // Heights range from 12 to 28 units, and each bar is offset by 1.1 radians. At
                // angle π/2, bar 0 is 12 + (1 + 1) × 8 = 28.
                float height = 12F + (float) ((Math.sin(angle + i * 1.1D) + 1D) * 8D);
                canvas.drawRoundRect(-32 + i * 18, 17F - height, -20 + i * 18, 17F, 3F, 3F, paint);
            }
            paint.setColor(0xAAFFFFFF);
            canvas.drawRoundRect(-36F, 19F, 36F, 21F, 1F, 1F, paint);
        } else if (kind == 1 || kind == 2) {
            float pulse = (float) Math.sin(angle) * 5F;
            // Kinds 1 and 2 drift along opposite diagonals by up to 5 units.
            canvas.translate(kind == 1 ? -pulse : pulse, kind == 1 ? pulse : -pulse);
            paint.setColor(0x44FFFFFF);
            canvas.drawCircle(0F, 0F, 21F, paint);
            paint.setColor(0xFFF8DF9D);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4F);
            paint.setStrokeCap(Paint.Cap.ROUND);
            // The sign mirrors the diagonal and its two short strokes: kind 1 ends them at (-12,
            // 12), kind 2 at (12, -12).
            int direction = kind == 1 ? -1 : 1;
            canvas.drawLine(direction * -12F, direction * 12F, direction * 12F, direction * -12F, paint);
            canvas.drawLine(direction * 12F, direction * -12F, 0F, direction * -12F, paint);
            canvas.drawLine(direction * 12F, direction * -12F, direction * 12F, 0F, paint);
        } else {
            paint.setStrokeWidth(2.5F);
            paint.setStrokeCap(Paint.Cap.ROUND);
            canvas.drawRoundRect(-2F, -17F, 2F, 19F, 1F, 1F, paint);
            canvas.drawRoundRect(-13F, 18F, 13F, 21F, 1F, 1F, paint);
            canvas.save();
            // Rocks everything up to the inner restore by up to 9 degrees about (0, -12), while
            // the pole and base stay fixed.
            canvas.rotate((float) Math.sin(angle) * 9F, 0F, -12F);
            canvas.drawRoundRect(-29F, -14F, 29F, -10F, 2F, 2F, paint);
            for (int side : new int[] { -1, 1 }) {
                float x = side * 23F;
                // The paint is shared, so the style switches per shape and is left as FILL when
                // the loop ends.
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawLine(x, -10F, x - 9F, 9F, paint);
                canvas.drawLine(x, -10F, x + 9F, 9F, paint);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawArc(x - 11F, 3F, x + 11F, 18F, 0F, 180F, true, paint);
            }
            canvas.restore();
        }
        canvas.restore();
        if (visible) postInvalidateDelayed(FRAME_INTERVAL_MS);
    }
}
