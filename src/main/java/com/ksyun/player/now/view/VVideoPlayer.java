/*
 * Video player view that mirrors the local user's play, pause and seek actions to the Bradanex
 * service as VVPlayMsg messages, with positions in seconds. Messages are sent only when a fileId
 * has been set. Remote commands are applied through startPlayer and seekToProgress, which call the
 * parent's start logic directly, so applying them sends nothing back. When
 * setPermissionVideoActionGrant(false) is set, the start button and seekbar release show a toast
 * instead of acting. For audio, setMediaType(true) puts an animated gif in the thumb slot, and
 * every UI-state override then keeps that layout visible.
 */
package com.ksyun.player.now.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.ksyun.player.now.R;
import com.bradanex.vvroom.Bradanex;
import com.bradanex.vvroom.modles.VVPlayMsg;
import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.utils.Debuger;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

import moe.codeest.enviews.ENDownloadView;

/**
 * Player view that sends play, pause and seek actions to Bradanex whenever fileId is set. User
 * actions can be blocked with setPermissionVideoActionGrant.
 */
public class VVideoPlayer extends StandardGSYVideoPlayer implements View.OnTouchListener {
    private Context context;
    private GifView gifView;
    /**
     * When true, every UI-state override below keeps the thumb layout visible so the audio gif
     * stays on screen.
     */
    private boolean isMusic;
    private boolean permissionVideoActionGrant = true;

    public VVideoPlayer(Context context, Boolean fullFlag) {
        super(context, fullFlag);
        this.context = context;
        mHadPlay = false;
    }

    public VVideoPlayer(Context context) {
        super(context);
        this.context = context;
        mHadPlay = false;
    }

    public VVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        mHadPlay = false;
    }

    /**
     * Replaces the thumb view with a full-size looping gif. Taps on it toggle the controls just as
     * taps on the video do.
     */
    public void addGifView() {
        gifView = new GifView(this.context);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        gifView.setLayoutParams(lp);

        gifView.setOnTouchListener(this);
        gifView.setMovieResource(R.raw.audioplaying);
        setThumbImageView(gifView);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves the event unconsumed, so other handling still sees it.
        onClickUiToggle();
        startDismissControlViewTimer();
        return false;
    }

    /**
     * Pauses the media player directly and switches the UI to pause, then notifies the callback as
     * the stop button would. If getting or pausing the player throws, the UI still moves to pause.
     * Nothing is sent to Bradanex.
     */
    public void stopPlay(){
        try {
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

    /**
     * Applies a received message: it starts playback without the permission check or an outgoing
     * message, then seeks to data.getPoint() seconds cut to an int. The method argument is only
     * logged.
     */
    public void startPlayer(@NonNull VVPlayMsg data, int method) {
        Log.e("1", "startPlayer: " + method);
        startPlay();
        seekToProgress((int) data.getPoint());
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Checked first, so a user without permission neither seeks locally nor sends anything.
        if (!permissionVideoActionGrant) {
            Toast.makeText(getContext(), R.string.has_no_permission, Toast.LENGTH_LONG).show();
            return;
        }
        Log.e("?", "onStopTrackingTouch: " + (seekBar.getProgress() * getDuration() / 100));
        if (mVideoAllCallBack != null && isCurrentMediaListener()) {
            if (isIfCurrentIsFullscreen()) {
                Debuger.printfLog("onClickSeekbarFullscreen");
                mVideoAllCallBack.onClickSeekbarFullscreen(mOriginUrl, mTitle, VVideoPlayer.this);
            } else {
                Debuger.printfLog("onClickSeekbar");
                mVideoAllCallBack.onClickSeekbar(mOriginUrl, mTitle, VVideoPlayer.this);
            }
        }
        if (GSYVideoManager.instance() != null) {
            try {
                Log.e("00", "onStopTrackingTouch: ?/");
                // Progress is a percentage and getDuration is in milliseconds. For example,
                // progress 50 of a 200000 ms video seeks to 100000 ms.
                int time = seekBar.getProgress() * getDuration() / 100;
                GSYVideoManager.instance().getMediaPlayer().seekTo(time);
            } catch (Exception e) {
                Debuger.printfWarning(e.toString());
            }

            Bradanex bradanex = Bradanex.getInstance();
            if (bradanex != null && !TextUtils.isEmpty(fileId)) {
                VVPlayMsg data = new VVPlayMsg();
                data.setId(fileId);
                Log.e("0", "onStopTrackingTouch: " + mCurrentState);
                // A seek made while paused stays local and is not sent.
                if (mCurrentState != CURRENT_STATE_PAUSE) {
                    // seek point in seconds
                    Float seektime = (float) (seekBar.getProgress() * getDuration() / 100000);
                    Log.e("0", "onStopTrackingTouch: " + seektime);
                    data.setPoint(seektime);
                    // The seek is sent as a play command (method 1) at the new point.
                    data.setMethod(1);
                    bradanex.sendVideoMessage(data);
                }
            }
        }
    }

    //跳转按键
    public void seekToProgress(int seek) {
        if (GSYVideoManager.instance() != null) {
            seek = seek * 1000;
            try {
                if (GSYVideoManager.instance() != null) {
                    GSYVideoManager.instance().getMediaPlayer().seekTo(seek);
                    mCurrentPosition = seek;
                    setStateAndUi(CURRENT_STATE_PLAYING);
                    GSYVideoManager.instance().getMediaPlayer().start();
                }
            } catch (Exception e) {
                Debuger.printfWarning(e.toString());
            }
        }
    }

    @Override
    protected void changeUiToPlayingShow() {
        Debuger.printfLog("changeUiToPlayingShow");
        setViewShowState(mTopContainer, VISIBLE);
        setViewShowState(mBottomContainer, VISIBLE);
        setViewShowState(mStartButton, VISIBLE);
        setViewShowState(mLoadingProgressBar, INVISIBLE);
        if (isMusic) {
            setViewShowState(mThumbImageViewLayout, VISIBLE);
        } else {
            setViewShowState(mThumbImageViewLayout, INVISIBLE);
        }
        setViewShowState(mBottomProgressBar, INVISIBLE);
        // The lock button appears only in fullscreen and only when full-screen locking is enabled.
        setViewShowState(mLockScreen, (mIfCurrentIsFullscreen && mNeedLockFull) ? VISIBLE : GONE);
        if (mLoadingProgressBar instanceof ENDownloadView) {
            ((ENDownloadView) mLoadingProgressBar).reset();
        }
        updateStartImage();
    }

    @Override
    protected void changeUiToClear() {
        Debuger.printfLog("changeUiToClear");
        setViewShowState(mTopContainer, INVISIBLE);
        setViewShowState(mBottomContainer, INVISIBLE);
        setViewShowState(mStartButton, INVISIBLE);
        setViewShowState(mLoadingProgressBar, INVISIBLE);
        if (isMusic) {
            setViewShowState(mThumbImageViewLayout, VISIBLE);
        } else {
            setViewShowState(mThumbImageViewLayout, INVISIBLE);
        }
        setViewShowState(mBottomProgressBar, INVISIBLE);
        setViewShowState(mLockScreen, GONE);
        if (mLoadingProgressBar instanceof ENDownloadView) {
            ((ENDownloadView) mLoadingProgressBar).reset();
        }
    }

    @Override
    protected void changeUiToPauseShow() {
        Debuger.printfLog("changeUiToPauseShow");
        setViewShowState(mTopContainer, VISIBLE);
        setViewShowState(mBottomContainer, VISIBLE);
        setViewShowState(mStartButton, VISIBLE);
        setViewShowState(mLoadingProgressBar, INVISIBLE);
        if (isMusic) {
            setViewShowState(mThumbImageViewLayout, VISIBLE);
        } else {
            setViewShowState(mThumbImageViewLayout, INVISIBLE);
        }
        setViewShowState(mBottomProgressBar, INVISIBLE);
        setViewShowState(mLockScreen, (mIfCurrentIsFullscreen && mNeedLockFull) ? VISIBLE : GONE);
        if (mLoadingProgressBar instanceof ENDownloadView) {
            ((ENDownloadView) mLoadingProgressBar).reset();
        }
        updateStartImage();
        updatePauseCover();
    }

    @Override
    protected void changeUiToPlayingBufferingShow() {
        Debuger.printfLog("changeUiToPlayingBufferingShow");
        setViewShowState(mTopContainer, VISIBLE);
        setViewShowState(mBottomContainer, VISIBLE);
        setViewShowState(mStartButton, INVISIBLE);
        setViewShowState(mLoadingProgressBar, VISIBLE);
        if (isMusic) {
            setViewShowState(mThumbImageViewLayout, VISIBLE);
        } else {
            setViewShowState(mThumbImageViewLayout, INVISIBLE);
        }
        setViewShowState(mBottomProgressBar, INVISIBLE);
        setViewShowState(mLockScreen, GONE);
        // The loading animation is only started from STATE_PRE, so an animation that is already
        // running is not restarted.
        if (mLoadingProgressBar instanceof ENDownloadView && ((ENDownloadView) mLoadingProgressBar).getCurrentState() == ENDownloadView.STATE_PRE) {
            ((ENDownloadView) mLoadingProgressBar).start();
        }

    }

    /**
     * Passing false only clears the flag. A gif added earlier stays as the thumb view, but the
     * state overrides then hide its layout.
     */
    public void setMediaType(boolean mediaType) {
        isMusic = mediaType;
        if (isMusic) {
            addGifView();
        }
    }

    @Override
    protected void changeUiToPreparingShow() {
        Debuger.printfLog("changeUiToPreparingShow");
        setViewShowState(mTopContainer, VISIBLE);
        setViewShowState(mBottomContainer, VISIBLE);
        setViewShowState(mStartButton, INVISIBLE);
        setViewShowState(mLoadingProgressBar, VISIBLE);
        if (isMusic) {
            setViewShowState(mThumbImageViewLayout, VISIBLE);
        } else {
            setViewShowState(mThumbImageViewLayout, INVISIBLE);
        }
        setViewShowState(mBottomProgressBar, INVISIBLE);
        setViewShowState(mLockScreen, GONE);
        if (mLoadingProgressBar instanceof ENDownloadView && ((ENDownloadView) mLoadingProgressBar).getCurrentState() == ENDownloadView.STATE_PRE) {
            ((ENDownloadView) mLoadingProgressBar).start();
        }
    }

    /**
     * Calls the parent directly, skipping this class's URL and permission checks and the outgoing
     * message.
     */
    public void startPlay() {
        super.clickStartIcon();
    }

    @Override
    public void clickStartIcon() {
        // With no URL it returns before the permission check, and the parent is not called.
        if (TextUtils.isEmpty(mUrl)) {
            Debuger.printfError("********" + getResources().getString(com.shuyu.gsyvideoplayer.R.string.no_url));
            return;
        }
        if (!permissionVideoActionGrant) {
            Toast.makeText(getContext(), R.string.has_no_permission, Toast.LENGTH_LONG).show();
            return;
        }
        Bradanex bradanex = Bradanex.getInstance();
        if (bradanex != null && !TextUtils.isEmpty(fileId)) {
            Log.e("000", "clickStartIcon: " + mBottomProgressBar.getProgress());
            VVPlayMsg data = new VVPlayMsg();
            data.setId(fileId);
            // 1 = play, 2 = pause
            if (mCurrentState == CURRENT_STATE_NORMAL || mCurrentState == CURRENT_STATE_ERROR) {
                data.setMethod(1);
            } else if (mCurrentState == CURRENT_STATE_PLAYING) {
                data.setMethod(2);
            } else if (mCurrentState == CURRENT_STATE_PAUSE) {
                data.setMethod(1);
            } else if (mCurrentState == CURRENT_STATE_AUTO_COMPLETE) {
                data.setMethod(1);
            }
            if (data.getMethod() != 0) {
                // Converts milliseconds to whole seconds by integer division, so 62500 becomes 62.
                data.setPoint(GSYVideoManager.instance().getMediaPlayer().getCurrentPosition() / 1000);
                bradanex.sendVideoMessage(data);
            }
        }
        // The message is sent before the parent toggles playback, so its method reflects the state
        // before the click.
        super.clickStartIcon();
    }

    /**
     * When null or empty, no play, pause or seek messages are sent.
     */
    private String fileId;



    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    /**
     * False blocks only clickStartIcon and seekbar release. startPlayer, seekToProgress and
     * stopPlay still act.
     */
    public void setPermissionVideoActionGrant(boolean permissionVideoActionGrant) {
        this.permissionVideoActionGrant = permissionVideoActionGrant;
    }

    public void exitFullScreen() {
        if (mIfCurrentIsFullscreen) {
            clearFullscreenLayout();
        }
    }

}
