/*
 * Checks that the heart bitmap has the size of the heart1 border drawable, is filled with the
 * given color in its middle, and keeps the border's own pixels where the border is opaque; native
 * graphics mode gives real pixels to read.
 */
package com.ksyun.player.now.view;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.ksyun.player.now.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HeartViewTest {
    @Test
    public void createHeartDrawsBorderAndTintedFill() {
        HeartView view = new HeartView(RuntimeEnvironment.getApplication());
        Bitmap border = BitmapFactory.decodeResource(view.getResources(), R.drawable.heart1);
        Bitmap heart = view.createHeart(Color.RED);
        assertEquals(border.getWidth(), heart.getWidth());
        assertEquals(border.getHeight(), heart.getHeight());
        // The middle of the fill is tinted; where the fill is see-through the border stays as drawn.
        assertEquals(Color.RED, heart.getPixel(heart.getWidth() / 2, heart.getHeight() / 2));
        // Scans the middle row from the left for the first fully opaque border pixel, which the
        // heart must show unchanged at the same spot.
        int edgeX = -1;
        for (int x = 0; x < border.getWidth() && edgeX < 0; x++) {
            if (Color.alpha(border.getPixel(x, border.getHeight() / 2)) == 255) {
                edgeX = x;
            }
        }
        assertEquals(border.getPixel(edgeX, border.getHeight() / 2), heart.getPixel(edgeX, heart.getHeight() / 2));
    }
}
