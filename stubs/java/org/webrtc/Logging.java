// Stand-in for the WebRTC library's Logging (not the real library): writes debug and warning lines to android.util.Log.
package org.webrtc;

import android.util.Log;

public class Logging {

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }
}
