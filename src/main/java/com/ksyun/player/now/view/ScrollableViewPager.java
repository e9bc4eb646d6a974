/*
 * A ViewPager whose touch paging can be switched off, either for one pager through setCanScroll or
 * for all pagers while the whiteboard flag in OperationUtils is set. When paging is blocked, both
 * touch handlers return false, so the pager neither intercepts nor consumes the gesture.
 */
package com.ksyun.player.now.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.guanpy.wblib.utils.OperationUtils;

public class ScrollableViewPager extends ViewPager {

    private boolean canScroll = true;

    public ScrollableViewPager(Context context) {
        super(context);
    }

    public ScrollableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return canScroll && !OperationUtils.getInstance().WHITE_BOARD_ENABLE && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return canScroll && !OperationUtils.getInstance().WHITE_BOARD_ENABLE && super.onInterceptTouchEvent(event);
    }
}
