// Stand-in for RecyclerView-FlexibleDivider's HorizontalDividerItemDecoration (not the real library): draws a line of one colour and size between the items.
package com.yqritc.recyclerviewflexibledivider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A line under every item but the last, as wide as the list (less its padding).
 */
public class HorizontalDividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Paint mPaint = new Paint();
    private final int mSize;

    private HorizontalDividerItemDecoration(Builder builder) {
        mPaint.setColor(builder.color);
        mPaint.setStyle(Paint.Style.FILL);
        mSize = builder.size;
    }

    private boolean hasDividerBelow(View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        return position != RecyclerView.NO_POSITION && position < state.getItemCount() - 1;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (hasDividerBelow(view, parent, state)) {
            outRect.set(0, 0, 0, mSize);
        } else {
            outRect.set(0, 0, 0, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!hasDividerBelow(child, parent, state)) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
            c.drawRect(left, top, right, top + mSize, mPaint);
        }
    }

    /**
     * Only colour and thickness can be set here; the library's builder also offers margins,
     * drawables and showing the last divider.
     */
    public static class Builder {

        private final Context context;
        /**
         * Unset, the colour stays 0 (fully transparent), so the line shows nothing; the library
         * instead falls back to the theme's list divider drawable.
         */
        private int color;
        private int size;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Colour of the line (an ARGB int).
         */
        public Builder color(int color) {
            this.color = color;
            return this;
        }

        /**
         * Thickness of the line: a dimension resource.
         */
        public Builder sizeResId(int sizeResId) {
            this.size = context.getResources().getDimensionPixelSize(sizeResId);
            return this;
        }

        public HorizontalDividerItemDecoration build() {
            return new HorizontalDividerItemDecoration(this);
        }
    }
}
