/*
 * Draws the view's bitmap clipped to a rounded rectangle or an oval by painting the view bounds
 * with a bitmap shader. It never calls the base image drawing. setCornerRadius and setOval store
 * the shape state that onDraw reads, and each triggers a redraw. A drawable that is not a
 * BitmapDrawable, or no drawable, leaves the view blank.
 */
package com.zenravik.a19m.Toolroom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

public class RoundedImageView extends AppCompatImageView {

    /**
     * Radius in pixels, used for both the x and y radius of every corner; 0 gives square corners,
     * and the value is ignored while isOval is true.
     */
    private float cornerRadius = 0;
    private boolean isOval = false;

    public RoundedImageView(@NonNull Context context) {
        super(context);
        init(null, 0);
    }

    public RoundedImageView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public RoundedImageView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs, defStyleAttr);
    }

    private void init(@Nullable AttributeSet attrs, int defStyleAttr) {
        // 如果需要支持 XML 属性，可以在这里解析 attrs.xml 中定义的属性
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        // super.onDraw is never called, so the shader below is the only painting this view does.
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }

        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            // CLAMP repeats edge pixels outside the bitmap, but the cover scale below keeps the
            // scaled bitmap at least as large as the view.
            BitmapShader bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            // Scaled to cover the view and centred, as centerCrop does, so the view never extends
            // past it; e.g. a 128 px bitmap in a 64 px view is drawn at half size.
            float scale = Math.max(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            // Centres the overflow. For example, a 100x200 bitmap in a 100x100 view gets scale
            // max(1, 0.5) = 1 and dy = (100 - 200) / 2 = -50, so 50 px are cropped from the top
            // and from the bottom.
            matrix.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2f, (getHeight() - bitmap.getHeight() * scale) / 2f);
            bitmapShader.setLocalMatrix(matrix);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setShader(bitmapShader);

            // The shape fills the full view bounds from 0,0, so padding is not applied.
            RectF rectF = new RectF(0, 0, getWidth(), getHeight());

            if (isOval) {
                // 绘制圆形
                canvas.drawOval(rectF, paint);
            } else {
                // 绘制圆角矩形
                canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);
            }
        }
    }

    public void setCornerRadius(float radius) {
        this.cornerRadius = radius;
        // invalidate schedules onDraw, so the new radius shows on the next frame.
        invalidate();
    }

    public void setOval(boolean oval) {
        this.isOval = oval;
        // Also redraws; switching back to false restores the rounded rectangle with the last
        // radius set.
        invalidate();
    }
}
