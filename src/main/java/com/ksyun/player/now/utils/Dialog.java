package com.ksyun.player.now.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;

/**
 * The live screen's loading spinner (static, on an ImageView of its layout) and, per context, its
 * message dialogs.
 */
public class Dialog {

    private static ImageView loadingView;

    private static Dialog dialogInstance;

    private Context context;

    private AlertDialog alertDialog;

    private Dialog(Context context) {
        this.context = context;
    }

    /**
     * The ImageView that show and dismiss turn and hide.
     */
    public static void init(ImageView imageView) {
        loadingView = imageView;
    }

    /**
     * Shows the spinner and turns it until dismiss.
     */
    public static void show() {
        if (loadingView == null) return;
        RotateAnimation rotate = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1000);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());
        loadingView.setVisibility(View.VISIBLE);
        loadingView.startAnimation(rotate);
    }

    /**
     * Stops and hides the spinner; does nothing before init or after destroy.
     */
    public static void dismiss() {
        if (loadingView == null) return;
        loadingView.clearAnimation();
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Lets go of the spinner's view, so the screen it belongs to is not kept.
     */
    public static void destroy() {
        if (loadingView != null) {
            loadingView.clearAnimation();
        }
        loadingView = null;
    }

    /**
     * The dialogs of this context; asking with another context starts afresh.
     */
    public static Dialog getDialogInstance(Context context) {
        if (dialogInstance == null || dialogInstance.context != context) {
            dialogInstance = new Dialog(context);
        }
        return dialogInstance;
    }

    /**
     * Closes the dialog shown last, if any.
     */
    public void disMiss() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        alertDialog = null;
    }

    /**
     * The dialog shown last (it may be closed already), or null when none was shown.
     */
    public AlertDialog getAlertDialog() {
        return alertDialog;
    }

    /**
     * A waiting dialog while the connection is lost; it stays until dismissed, back closes it.
     */
    public void showLoadingDialog() {
        disMiss();
        alertDialog = new AlertDialog.Builder(context)
                .setMessage("网络连接已断开，正在重新连接...")
                .setView(new ProgressBar(context))
                .setCancelable(true)
                .create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * A message with one button. With finishActivity true the button also closes the screen;
     * with false (the class has ended, the room stays open) it only closes the dialog.
     */
    public void showNormalDialog(String message, final boolean finishActivity) {
        disMiss();
        alertDialog = new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(!finishActivity)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (finishActivity && context instanceof Activity) {
                            ((Activity) context).finish();
                        }
                    }
                })
                .create();
        alertDialog.show();
    }
}
