// Stand-in for the WebRTC library's VideoRenderer (not the real library): the link between a track and the view (callbacks) it is shown in; no frames pass.
package org.webrtc;

public class VideoRenderer {

    /**
     * What a renderer shows the track in, e.g. a SurfaceViewRenderer.
     */
    public interface Callbacks {
    }

    private final Callbacks callbacks;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }
}
