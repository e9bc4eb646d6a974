// Stand-in for the whiteboard library's ToastUtils (not the real library): shows a short toast.
package com.github.gpy.whiteboard.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
