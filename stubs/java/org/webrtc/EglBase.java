// Stand-in for the WebRTC library's EglBase (not the real library): the shared rendering context renderers are initialised with; no GL is used.
package org.webrtc;

public class EglBase {

    /**
     * The context renderers share.
     */
    public static class Context {
    }

    private Context context = new Context();

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    /**
     * After release there is no context to share.
     */
    public void release() {
        context = null;
    }
}
