/*
 * Specializes PeerView only by the layout resource it supplies. Each of the four constructors
 * passes its arguments unchanged to the matching PeerView constructor, so PeerView's own setup
 * runs as usual.
 */
package com.bradanex.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import com.bradanex.vvroom.R;

public class PeerViewInContent extends PeerView {
    public PeerViewInContent(@NonNull Context context) {
        super(context);
    }

    public PeerViewInContent(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public PeerViewInContent(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PeerViewInContent(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Overrides the layout choice with the in-content layout; this is the class's only difference
     * from PeerView.
     */
    @Override
    protected int getLayoutId() {
        return R.layout.view_peer_in_content;
    }
}
