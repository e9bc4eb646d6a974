/*
 * An ImageView that shows a heart tinted to a given colour. The heart is built by drawing a border
 * image and then a colour-filtered fill image centred over it. The two source bitmaps, the Paint
 * and the Canvas are static, so all instances share one decoded copy of each image and one drawing
 * surface. setColorAndDrawables drops a cached image when its resource id changes, and createHeart
 * decodes it again on next use. setDrawable skips the tint and shows a resource as it is.
 */
package com.ksyun.player.now.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ksyun.player.now.R;

/**
 * 爱心生成类
 */

public class HeartView extends ImageView {

    /**
     * Shared by all instances; createHeart sets its colour filter for the fill and clears it again
     * after drawing.
     */
    private static final Paint sPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Reused as the drawing surface; createHeart points it at a new bitmap and detaches it at the
     * end, so the canvas holds no reference to the result.
     */
    private static final Canvas sCanvas = new Canvas();

    private static Bitmap sHeart;
    private static Bitmap sHeartBorder;

    /**
     * Resource ids behind the cached bitmaps; setColorAndDrawables compares them with the new ids
     * to decide whether a cached bitmap must be decoded again.
     */
    private int mHeartResId = R.drawable.heart0;
    private int mHeartBorderResId = R.drawable.heart1;

    public HeartView(Context context) {
        super(context);
    }

    public HeartView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public HeartView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    public void setDrawable(int resId) {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
        setImageDrawable(new BitmapDrawable(getResources(), bitmap));
    }

    public void setColor(int color) {
        Bitmap bitmap = createHeart(color);
        setImageDrawable(new BitmapDrawable(getResources(), bitmap));
    }

    public void setColorAndDrawables(int color, int heart, int border) {
        if (heart != mHeartResId) {
            sHeart = null;
        }

        if (border != mHeartBorderResId) {
            sHeartBorder = null;
        }

        mHeartResId = heart;
        mHeartBorderResId = border;
        setColor(color);
    }

    public Bitmap createHeart(int color) {
        if (sHeart == null) {
            sHeart = BitmapFactory.decodeResource(getResources(), mHeartResId);
        }
        if (sHeartBorder == null) {
            sHeartBorder = BitmapFactory.decodeResource(getResources(), mHeartBorderResId);
        }

        Bitmap filled = sHeart;
        Bitmap frame = sHeartBorder;

        // The result takes the border's size and the fill is centred in it: for a 100x90 border
        // and an 80x70 fill, the fill is drawn at (10, 10).
        Bitmap bitmap = createBitmapSafely(frame.getWidth(),
                frame.getHeight());
        // Null when the bitmap could not be allocated, so callers of createHeart must allow for a
        // null result.
        if (bitmap == null) {
            return null;
        }
        Canvas canvas = sCanvas;
        canvas.setBitmap(bitmap);
        Paint paint = sPaint;
        canvas.drawBitmap(frame, 0, 0, paint);
        // Tint the heart with the given colour
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
        // Center the heart on the border...
        canvas.drawBitmap(filled, (frame.getWidth() - filled.getWidth()) / 2.0F,
                (frame.getHeight() - filled.getHeight()) / 2.0F, paint);
        // Removing the filter leaves the shared paint untinted, so the next border draw is not
        // coloured.
        paint.setColorFilter(null);
        canvas.setBitmap(null);

        return bitmap;
    }

    /**
     * Catches OutOfMemoryError, so a failed allocation yields null instead of ending the process.
     */
    private static Bitmap createBitmapSafely(int width, int height) {
        try {
            return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return null;
    }
}
