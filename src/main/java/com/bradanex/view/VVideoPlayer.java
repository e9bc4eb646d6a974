/*
 * A room video player that tells the room about local start and pause taps. clickStartIcon first
 * checks for a URL and for permission, then turns the current playback state into a method code.
 * That code is sent in a VVPlayMsg keyed by fileId before the base class toggles playback.
 * startPlay and stopPlay change playback without sending any message.
 */
package com.bradanex.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.widget.Toast;

import com.bradanex.vvroom.Bradanex;
import com.bradanex.vvroom.modles.VVPlayMsg;
import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.R;
import com.shuyu.gsyvideoplayer.utils.Debuger;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

/**
 * 房间视频播放器
 *
 */
public class VVideoPlayer extends StandardGSYVideoPlayer {

    /**
     * Identifies the video in play messages; while it is empty, nothing is sent and playback still
     * toggles.
     */
    private String fileId;
    /**
     * Starts as true, so taps are allowed until setPermissionVideoActionGrant(false) is called.
     */
    private boolean permissionVideoActionGrant = true;

    public VVideoPlayer(Context context, Boolean fullFlag) {
        super(context, fullFlag);
    }

    public VVideoPlayer(Context context) {
        super(context);
    }

    public VVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void clickStartIcon() {

        // With no URL, nothing is sent and playback is not toggled.
        if (TextUtils.isEmpty(mUrl)) {
            Debuger.printfError("********"
                    + getResources().getString(R.string.no_url));
            return;
        }

        // Without permission only a toast is shown; no message goes out and playback does not
        // change.
        if (!permissionVideoActionGrant) {
            Toast.makeText(getContext(), com.bradanex.vvroom.R.string.has_no_permission, Toast.LENGTH_LONG).show();
            return;
        }


        // 根据当前播放状态发送播放控制消息

        Bradanex bradanex = Bradanex.getInstance();
        if (bradanex != null && !TextUtils.isEmpty(fileId)) {

            VVPlayMsg msg = new VVPlayMsg();
            msg.setId(fileId);

            // Maps the current state to a method: normal, error, paused and completed give 1, and
            // playing gives 2. Any other state leaves 0, and nothing is sent.
            if (mCurrentState == CURRENT_STATE_NORMAL
                    || mCurrentState == CURRENT_STATE_ERROR) {
                msg.setMethod(1);
            } else if (mCurrentState == CURRENT_STATE_PLAYING) {
                msg.setMethod(2);
            } else if (mCurrentState == CURRENT_STATE_PAUSE) {
                msg.setMethod(1);
            } else if (mCurrentState == CURRENT_STATE_AUTO_COMPLETE) {
                msg.setMethod(1);
            }

            if (msg.getMethod() != 0) {
                bradanex.sendVideoMessage(msg);
            }
        }

        // Playback toggles locally whether or not a message was sent.
        super.clickStartIcon();
    }


    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public void setPermissionVideoActionGrant(boolean permissionVideoActionGrant) {
        this.permissionVideoActionGrant = permissionVideoActionGrant;
    }

    /**
     * Pauses the shared media player directly, sets the pause state, and fires the stop callback
     * that matches the fullscreen mode, all without messaging the room.
     */
    public void stopPlay() {
        try {
            // A pause failure is swallowed so the state still becomes paused and the stop
            // callbacks still fire.
            GSYVideoManager.instance().getMediaPlayer().pause();
        } catch (Exception e) {
            e.printStackTrace();
        }

        setStateAndUi(CURRENT_STATE_PAUSE);

        if (mVideoAllCallBack != null && isCurrentMediaListener()) {
            if (mIfCurrentIsFullscreen) {
                Debuger.printfLog("onClickStopFullscreen");
                mVideoAllCallBack.onClickStopFullscreen(mOriginUrl, mTitle, this);
            } else {
                Debuger.printfLog("onClickStop");
                mVideoAllCallBack.onClickStop(mOriginUrl, mTitle, this);
            }
        }
    }

    public void exitFullScreen() {
        if (mIfCurrentIsFullscreen) {
            // Leaves fullscreen only when this player is currently the fullscreen one.
            clearFullscreenLayout();
        }
    }

    public void startPlay() {
        // Starts playback without the URL toast, permission check or room message of
        // clickStartIcon.
        super.clickStartIcon();
    }


    /**
     * Left empty, so the base handling for this callback is replaced.
     */
    @Override
    public void surfaceRedrawNeededAsync(SurfaceHolder holder, Runnable drawingFinished) {
        // 此方法不处理
    }

}
