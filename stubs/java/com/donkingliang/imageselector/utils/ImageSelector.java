// Stand-in for ImageSelector's ImageSelector (not the real library): opens the picker screen for a result; the picked paths come back as the "select_result" string list extra.
package com.donkingliang.imageselector.utils;

import android.app.Activity;
import android.content.Intent;

import com.donkingliang.imageselector.ImageSelectorActivity;

/**
 * Starts ImageSelectorActivity for result with the caller's request code; it hands the paths of
 * the picked images back to the caller's onActivityResult as the string list extra "select_result".
 */
public class ImageSelector {

    public static ImageSelectorBuilder builder() {
        return new ImageSelectorBuilder();
    }

    public static class ImageSelectorBuilder {

        private boolean useCamera = true;
        private boolean isSingle = false;
        private int maxSelectCount;

        private ImageSelectorBuilder() {
        }

        /**
         * Whether a photo can be taken instead of picking one (the stand-in has no camera: kept only).
         */
        public ImageSelectorBuilder useCamera(boolean useCamera) {
            this.useCamera = useCamera;
            return this;
        }

        /**
         * Whether only one image can be picked.
         */
        public ImageSelectorBuilder setSingle(boolean isSingle) {
            this.isSingle = isSingle;
            return this;
        }

        /**
         * How many images can be picked at most (when not single).
         */
        public ImageSelectorBuilder setMaxSelectCount(int maxSelectCount) {
            this.maxSelectCount = maxSelectCount;
            return this;
        }

        /**
         * Opens the picker; the result comes to activity.onActivityResult with requestCode.
         */
        public void start(Activity activity, int requestCode) {
            Intent intent = new Intent(activity, ImageSelectorActivity.class)
                    .putExtra(ImageSelectorActivity.EXTRA_SINGLE, isSingle)
                    .putExtra(ImageSelectorActivity.EXTRA_MAX_COUNT, maxSelectCount > 0 ? maxSelectCount : Integer.MAX_VALUE);
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
