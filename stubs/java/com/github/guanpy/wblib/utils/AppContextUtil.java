// Stand-in for the whiteboard library's AppContextUtil (not the real library): keeps the application context.
package com.github.guanpy.wblib.utils;

import android.content.Context;

public class AppContextUtil {
    private static Context context;

    public static void init(Context context) {
        AppContextUtil.context = context;
    }
}
