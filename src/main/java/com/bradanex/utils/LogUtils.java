/*
 * Wraps android.util.Log so that each call is dropped unless the static IS_DEBUG flag is true.
 * Overloads take either a tag string or a class, whose simple name becomes the tag. All levels
 * except verbose pass the message through cleanStr first.
 */
package com.bradanex.utils;

import android.text.TextUtils;
import android.util.Log;

public class LogUtils {
    /**
     * Defaults to false; every method checks it before logging.
     */
    private static boolean IS_DEBUG;

    public static void d(String tag, String msg) {
        if (IS_DEBUG) {
            Log.d(tag, cleanStr(msg));
        }
    }

    public static void d(Class<?> clz, String msg) {
        if (IS_DEBUG) {
            Log.d(clz.getSimpleName(), cleanStr(msg));
        }
    }

    public static void i(String tag, String msg) {
        if (IS_DEBUG) {
            Log.i(tag, cleanStr(msg));
        }
    }

    public static void i(Class<?> clz, String msg) {
        if (IS_DEBUG) {
            Log.i(clz.getSimpleName(), cleanStr(msg));
        }
    }

    public static void w(String tag, String msg) {
        if (IS_DEBUG) {
            Log.w(tag, cleanStr(msg));
        }
    }

    public static void w(String tag, String msg, Throwable e) {
        if (IS_DEBUG) {
            Log.w(tag, cleanStr(msg), e);
        }
    }

    public static void e(String tag, String msg) {
        if (IS_DEBUG) {
            Log.e(tag, cleanStr(msg));
        }
    }

    public static void e(String tag, String msg, Throwable e) {
        if (IS_DEBUG) {
            Log.e(tag, cleanStr(msg), e);
        }
    }

    public static void w(Class<?> clz, String msg) {
        if (IS_DEBUG) {
            Log.w(clz.getSimpleName(), cleanStr(msg));
        }
    }

    public static void e(Class<?> clz, String msg) {
        if (IS_DEBUG) {
            Log.e(clz.getSimpleName(), cleanStr(msg));
        }
    }

    public static void e(Class<?> clz, String msg, Throwable e) {
        if (IS_DEBUG) {
            Log.e(clz.getSimpleName(), cleanStr(msg), e);
        }
    }

    /**
     * Unlike the other levels, the message is passed to Log unchanged.
     */
    public static void v(String tag, String msg) {
        if (IS_DEBUG) {
            Log.v(tag, msg);
        }
    }

    /**
     * Null or empty messages become an empty string, and messages over 3000 characters are cut to
     * their first 3000, which bounds the size of each entry.
     */
    private static String cleanStr(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return "";
        }
        if (msg.length() > 3000) {
            return msg.substring(0, 3000);
        }
        return msg;
    }
}
