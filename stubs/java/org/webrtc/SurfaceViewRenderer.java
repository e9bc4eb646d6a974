// Stand-in for the WebRTC library's SurfaceViewRenderer (not the real library): a SurfaceView that keeps the rendering setup (context, scaling, mirror) a track's renderer shows into; no frames are drawn.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoRenderer.Callbacks {
    private EglBase.Context sharedContext;
    private RendererCommon.RendererEvents rendererEvents;
    private boolean initialized;
    private RendererCommon.ScalingType scalingTypeMatchOrientation = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
    private RendererCommon.ScalingType scalingTypeMismatchOrientation = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
    private boolean mirror;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        this.sharedContext = sharedContext;
        this.rendererEvents = rendererEvents;
        this.initialized = true;
    }

    public void setScalingType(RendererCommon.ScalingType scalingTypeMatchOrientation,
                               RendererCommon.ScalingType scalingTypeMismatchOrientation) {
        this.scalingTypeMatchOrientation = scalingTypeMatchOrientation;
        this.scalingTypeMismatchOrientation = scalingTypeMismatchOrientation;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    /**
     * Lets go of the rendering context; init must be called again before reuse.
     */
    public void release() {
        sharedContext = null;
        rendererEvents = null;
        initialized = false;
    }
}
