/*
 * Draws an animated sample account ledger card: a fixed 350 by 244 design scaled to fit the view
 * and centred, with four entry rows, one of them highlighted in turn. onDraw paints the frame
 * through the fill and label helpers, which share one Paint and one RectF, and then schedules the
 * next frame itself. onVisibilityChanged resets the clock so the highlight starts again at the
 * first row.
 */
package com.quanefen.offlinesync;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public final class LedgerAnimationView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    /**
     * Start of the current animation run in uptime milliseconds; the highlighted row is derived
     * from time elapsed since this.
     */
    private long startedAt = SystemClock.uptimeMillis();

    public LedgerAnimationView(Context context) { super(context); setLayerType(LAYER_TYPE_SOFTWARE, null); }
    public LedgerAnimationView(Context context, AttributeSet attrs) { super(context, attrs); setLayerType(LAYER_TYPE_SOFTWARE, null); }

    /**
     * Sets colour and style on every call because the shared Paint keeps whatever label last set.
     */
    private void fill(Canvas c, float l, float t, float r, float b, float radius, int color) {
        paint.setColor(color); paint.setStyle(Paint.Style.FILL); rect.set(l,t,r,b); c.drawRoundRect(rect, radius, radius, paint);
    }
    private void label(Canvas c, String s, float x, float y, float size, int color, boolean bold) {
        paint.setStyle(Paint.Style.FILL); paint.setColor(color); paint.setTextSize(size); paint.setTypeface(bold ? Typeface.create("sans-serif", Typeface.BOLD) : Typeface.create("sans-serif", Typeface.NORMAL)); c.drawText(s,x,y,paint);
    }
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas); float w=getWidth(), h=getHeight(); if (w<=0||h<=0) return;
        // Scales by the tighter axis so the card keeps its shape, then centres the leftover space;
        // for a 700 by 244 view the scale is 1 and x shifts by 175.
        float scale=Math.min(w/350f,h/244f); canvas.save(); canvas.translate((w-350f*scale)/2f,(h-244f*scale)/2f); canvas.scale(scale,scale);
        fill(canvas,2,2,348,242,18,Color.rgb(23,57,86)); fill(canvas,13,12,337,230,14,Color.rgb(30,72,106));
        label(canvas,"ACCOUNT LEDGER",27,38,17,Color.rgb(255,220,150),true); label(canvas,"DATE",27,66,10,Color.rgb(181,210,229),true); label(canvas,"DESCRIPTION",102,66,10,Color.rgb(181,210,229),true); label(canvas,"DR",251,66,10,Color.rgb(181,210,229),true); label(canvas,"CR",298,66,10,Color.rgb(181,210,229),true);
        String[] dates={"10-11-26","13-11-26","16-11-26","19-11-26"}; String[] desc={"Opening Balance","Cash Received","Sales Invoice","Payment JV"}; String[] dr={"1,250","—","2,500","—"}; String[] cr={"—","750","—","450"};
        // Advances 0.85 rows per second and wraps at 4, so each row stays lit for about 1.18 s;
        // after 2000 ms the value is 1.7, so row 1 is active.
        float progress=((SystemClock.uptimeMillis()-startedAt)/1000f*0.85f)%4f;
        // Rows sit 29 units apart from y 77, with the highlight box running from 5 above to 20
        // below each row's y.
        for(int i=0;i<4;i++){float y=77+i*29; boolean active=i==(int)progress; if(active) fill(canvas,21,y-5,329,y+20,6,Color.rgb(48,104,141)); label(canvas,dates[i],27,y+12,11,Color.WHITE,false); label(canvas,desc[i],102,y+12,11,Color.WHITE,false); label(canvas,dr[i],246,y+12,10,Color.rgb(152,239,187),false); label(canvas,cr[i],293,y+12,10,Color.rgb(255,214,149),false);}
        fill(canvas,24,197,326,199,1,Color.rgb(211,171,91)); label(canvas,"Entries ready • Tap View Balance",28,219,12,Color.rgb(255,220,150),true); canvas.restore();
        // Requests the next frame about 80 ms later only while the view is shown, so the loop
        // stops by itself once the view is hidden.
        if(getVisibility()==VISIBLE&&isShown()) postInvalidateDelayed(80);
    }
    /**
     * Becoming visible restarts the clock and invalidates, which restarts the redraw loop that
     * onDraw ended while hidden.
     */
    @Override protected void onVisibilityChanged(View changed,int visibility){super.onVisibilityChanged(changed,visibility); if(visibility==VISIBLE){startedAt=SystemClock.uptimeMillis(); invalidate();}}
}
