// Stand-in for the WebRTC library's VideoTrack (not the real library): a named video track that renderers attach to and that can be enabled or disabled; no frames are decoded or drawn.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class VideoTrack {
    private final String id;
    private boolean enabled = true;
    private final List<VideoRenderer> renderers = new ArrayList<>();

    public VideoTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enabled) {
        this.enabled = enabled;
        return true;
    }

    public void addRenderer(VideoRenderer renderer) {
        if (!renderers.contains(renderer)) {
            renderers.add(renderer);
        }
    }

    public void removeRenderer(VideoRenderer renderer) {
        renderers.remove(renderer);
    }

    /**
     * Ends the track: every renderer is detached.
     */
    public void dispose() {
        renderers.clear();
        enabled = false;
    }
}
