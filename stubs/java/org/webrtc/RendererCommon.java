// Stand-in for the WebRTC library's RendererCommon (not the real library): the scaling types and renderer events a renderer is set up with.
package org.webrtc;

public class RendererCommon {

    public enum ScalingType {
        SCALE_ASPECT_FIT
    }

    /**
     * Events of a renderer. No frames are rendered here, so none is raised.
     */
    public interface RendererEvents {
    }
}
