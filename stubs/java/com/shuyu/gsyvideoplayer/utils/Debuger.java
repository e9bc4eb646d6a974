// Stand-in for GSYVideoPlayer's Debuger (not the real library): writes the player's log lines to android.util.Log.
package com.shuyu.gsyvideoplayer.utils;

import android.util.Log;

/**
 * Log lines of the player.
 */
public class Debuger {

    private static final String LOG_TAG = "GSYVideoPlayer";

    public static void printfLog(String log) {
        Log.d(LOG_TAG, log);
    }

    public static void printfWarning(String log) {
        Log.w(LOG_TAG, log);
    }

    public static void printfError(String log) {
        Log.e(LOG_TAG, log);
    }
}
