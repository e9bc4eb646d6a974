// Stand-in for ImageSelector's ImageSelector (not the real library): opens the phone's image picker for a result; the picked paths come back as the "select_result" string list extra.
package com.donkingliang.imageselector.utils;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

/**
 * Starts the system picker for images (offering the camera too when asked), for result with the
 * caller's request code. Whoever answers the picker hands the paths of the picked images back to
 * the caller's onActivityResult as the string list extra "select_result".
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
         * Whether a photo can be taken instead of picking one.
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
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("image/*");
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, !isSingle && maxSelectCount != 1);
            Intent intent = pick;
            if (useCamera) {
                intent = Intent.createChooser(pick, null);
                intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{new Intent(MediaStore.ACTION_IMAGE_CAPTURE)});
            }
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
