/*
 * Sets this text view's colour from a love value. A value of 0 leaves the colour as it is, and 100
 * gives one fixed opaque colour. Any other value gives pure red whose opacity scales with the
 * value.
 */
package com.zenravik.a19m.CustomizeClass;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class StrokeTextView extends AppCompatTextView {

    public StrokeTextView(Context context) {
        super(context);
    }

    public StrokeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StrokeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setColorBasedOnLove(int love) {
        // 基本透明度（0%-100% → 0%-255%）
        int alpha = (int) (love * 2.55);
        int color;
    if (love == 0) {
        return;
    }else if (love == 100) {
         color = Color.rgb(245, 26, 98); // F51A62
    }
else {
         color = Color.argb(alpha, 255, 0, 0); // 红色 + 动态alpha
    }
        setTextColor(color);
        invalidate();
    }
}
