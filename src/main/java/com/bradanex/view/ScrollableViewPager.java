/*
 * Turns off ViewPager swiping when setCanScroll(false) was called or when the shared
 * OperationUtils instance has WHITE_BOARD_ENABLE set.
 */
package com.bradanex.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.guanpy.wblib.utils.OperationUtils;

public class ScrollableViewPager extends ViewPager {
    private boolean canScroll = true;
    public ScrollableViewPager(Context ctx){
        super(ctx);
    }

    public ScrollableViewPager(Context ctx, AttributeSet attributeSet){
        super(ctx, attributeSet);
    }

    public void setCanScroll(boolean bool) {
        this.canScroll = bool;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false while scrolling is blocked means the pager neither handles nor
        // intercepts touches, so the events stay with its child views.
        if(!canScroll || OperationUtils.getInstance().WHITE_BOARD_ENABLE){
            return false;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if(!canScroll || OperationUtils.getInstance().WHITE_BOARD_ENABLE){
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
