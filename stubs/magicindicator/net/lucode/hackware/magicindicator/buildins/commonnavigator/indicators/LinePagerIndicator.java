/*
 * Stand-in for the MagicIndicator library (net.lucode.hackware.magicindicator), which no registry
 * serves here. Written from its callers (com.zenravik.a19m.Adapter.YearIndicatorAdapter) with only
 * what they use.
 */
package net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;

/**
 * Draws one line with rounded ends along the bottom of this view. There is no pager for it to
 * follow here, so the mode is kept but does not change the drawing, and only the first colour is
 * used.
 */
public class LinePagerIndicator extends View implements IPagerIndicator {
    /**
     * The line as wide as the selected title's content.
     */
    public static final int MODE_WRAP_CONTENT = 1;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF lineRect = new RectF();
    private int mode;
    private float lineHeight;
    private float roundRadius;

    public LinePagerIndicator(Context context) {
        super(context);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * The line's thickness in pixels.
     */
    public void setLineHeight(float lineHeight) {
        this.lineHeight = lineHeight;
        invalidate();
    }

    /**
     * The corner radius in pixels; half the line height rounds the ends fully.
     */
    public void setRoundRadius(float roundRadius) {
        this.roundRadius = roundRadius;
        invalidate();
    }

    public void setColors(int... colors) {
        paint.setColor(colors[0]);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        lineRect.set(getPaddingLeft(), getHeight() - lineHeight, getWidth() - getPaddingRight(), getHeight());
        canvas.drawRoundRect(lineRect, roundRadius, roundRadius, paint);
    }
}
