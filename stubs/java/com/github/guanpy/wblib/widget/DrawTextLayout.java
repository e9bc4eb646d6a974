// Stand-in for the whiteboard library's DrawTextLayout (not the real library): the text layer laid over a board page.
package com.github.guanpy.wblib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds the text labels of a page as child views and leaves touches to the page below. The
 * boards of this app have no text tool, so the labels are only those added to it.
 */
public class DrawTextLayout extends FrameLayout {

    public DrawTextLayout(Context context) {
        super(context);
    }

    public DrawTextLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawTextLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Shows the layer with its labels.
     */
    public void showPoints() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(View.VISIBLE);
        }
        setVisibility(View.VISIBLE);
        invalidate();
    }
}
