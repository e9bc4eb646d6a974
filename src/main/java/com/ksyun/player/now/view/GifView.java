package com.ksyun.player.now.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.view.View;

import java.io.InputStream;

/**
 * Plays an animated GIF from a raw resource, scaled to fit the view and centred.
 */
public class GifView extends View {

    private Movie movie;

    /**
     * Time the current loop began; 0 until the first frame is drawn.
     */
    private long movieStart;

    public GifView(Context context) {
        super(context);
        // Movie draws only on a software canvas.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Decodes the raw resource and starts playing it from its first frame.
     */
    public void setMovieResource(int resId) {
        InputStream is = getResources().openRawResource(resId);
        movie = Movie.decodeStream(is);
        try {
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        movieStart = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (movieStart == 0) {
            movieStart = now;
        }
        int duration = movie.duration();
        // A GIF of one frame reports no duration.
        if (duration <= 0) {
            duration = 1000;
        }
        movie.setTime((int) ((now - movieStart) % duration));

        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        float scale = Math.min((float) width / movie.width(), (float) height / movie.height());
        if (scale <= 0) {
            return;
        }
        float left = getPaddingLeft() + (width - movie.width() * scale) / 2f;
        float top = getPaddingTop() + (height - movie.height() * scale) / 2f;
        canvas.save();
        canvas.translate(left, top);
        canvas.scale(scale, scale);
        movie.draw(canvas, 0, 0);
        canvas.restore();

        // Next frame only while the view can be seen.
        if (isShown()) {
            postInvalidateOnAnimation();
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE) {
            invalidate();
        }
    }
}
