/*
 * Keeps an Activity's content view sized to the visible window area, so the layout shrinks when
 * the soft keyboard covers part of the screen and grows back when it goes away. A global layout
 * listener on the first child of the content frame rechecks the visible height after each layout
 * pass. It rewrites that child's layout height only when the visible height has changed.
 */
package com.bradanex.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * 根据可见区域高度调整内容布局高度，使软键盘弹出或收起时根布局随之变化。
 */

public class AndroidBug5497Workaround {

    private View mChildOfContent;
    /**
     * Starts at zero, so the first layout pass always applies a height.
     */
    private int usableHeightPrevious;
    private FrameLayout.LayoutParams frameLayoutParams;

    public static void assistActivity(Activity activity) {
        new AndroidBug5497Workaround(activity);
    }

    private AndroidBug5497Workaround(Activity activity) {
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        mChildOfContent = content.getChildAt(0);
        mChildOfContent.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        possiblyResizeChildOfContent();
                    }
                });
        frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
    }

    private void possiblyResizeChildOfContent() {
        int usableHeightNow = computeUsableHeight();
        if (usableHeightNow != usableHeightPrevious) {
            int rootViewHeight = mChildOfContent.getRootView().getHeight();
            int heightDifference = rootViewHeight - usableHeightNow;
            // A gap larger than a quarter of the root height means the keyboard is open. With root
            // 1920 and visible height 1000, the gap of 920 exceeds 480, so the height becomes
            // 1000.
            if (heightDifference > (rootViewHeight / 4)) {
                int heightHint = rootViewHeight - heightDifference;
                frameLayoutParams.height = heightHint;
            }  else {
                // keyboard probably just became hidden
                frameLayoutParams.height = rootViewHeight;
            }

            mChildOfContent.requestLayout();
            usableHeightPrevious = usableHeightNow;
        }
    }

    private int computeUsableHeight() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        return (r.bottom - r.top);
    }
}
