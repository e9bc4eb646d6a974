// Stand-in for GSYVideoPlayer's StandardGSYVideoPlayer (not the real library): a player view whose playback is handed on to android.media.MediaPlayer.
package com.shuyu.gsyvideoplayer.video;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.shuyu.gsyvideoplayer.GSYMediaPlayer;
import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.R;
import com.shuyu.gsyvideoplayer.listener.VideoAllCallBack;
import com.shuyu.gsyvideoplayer.utils.CommonUtil;
import com.shuyu.gsyvideoplayer.utils.Debuger;

import moe.codeest.enviews.ENDownloadView;

/**
 * A player view: setUp keeps the url, the start button prepares it on the shared media player
 * (GSYVideoManager) and starts it, then pauses and resumes it. The state moves NORMAL →
 * PREPAREING → PLAYING ⇄ PAUSE → AUTO_COMPLETE (or ERROR), and each state change calls the
 * changeUiTo... hook of that state. Tapping the video toggles the controls (onClickUiToggle), which
 * hide again after a while (changeUiToClear); a horizontal swipe on the video seeks while the touch
 * widget is on. startWindowFullscreen shows a copy of the player over the whole activity.
 */
public class StandardGSYVideoPlayer extends FrameLayout implements SeekBar.OnSeekBarChangeListener,
        SurfaceHolder.Callback2 {

    public static final int CURRENT_STATE_NORMAL = 0;
    public static final int CURRENT_STATE_PREPAREING = 1;
    public static final int CURRENT_STATE_PLAYING = 2;
    public static final int CURRENT_STATE_PLAYING_BUFFERING_START = 3;
    public static final int CURRENT_STATE_PAUSE = 5;
    public static final int CURRENT_STATE_AUTO_COMPLETE = 6;
    public static final int CURRENT_STATE_ERROR = 7;

    /**
     * Id of the full-screen copy under the activity's content view.
     */
    public static final int FULLSCREEN_ID = 85597;

    private static final int PROGRESS_INTERVAL = 300;
    private static final int DISMISS_CONTROL_TIME = 2500;

    protected int mCurrentState = -1;
    protected int mBackUpPlayingBufferState = -1;
    protected int mCurrentPosition;
    protected int mSeekOnStart;
    protected boolean mHadPlay;
    protected boolean mIfCurrentIsFullscreen;
    protected boolean mNeedLockFull;
    protected boolean mIsTouchWiget = true;
    protected boolean mRotateViewAuto = true;
    protected boolean mNeedShowWifiTip = true;
    protected boolean mHideKey = true;
    protected boolean mActionBar;
    protected boolean mStatusBar;
    protected int mSystemUiVisibility;
    protected int mOrientationBeforeFull = -2;

    protected String mUrl;
    protected String mOriginUrl;
    protected String mTitle;

    protected VideoAllCallBack mVideoAllCallBack;

    protected View mStartButton;
    protected SeekBar mProgressBar;
    protected ImageView mFullscreenButton;
    protected TextView mCurrentTimeTextView;
    protected TextView mTotalTimeTextView;
    protected ViewGroup mTopContainer;
    protected ViewGroup mBottomContainer;
    protected ImageView mBackButton;
    protected TextView mTitleTextView;
    protected ViewGroup mTextureViewContainer;
    protected RelativeLayout mThumbImageViewLayout;
    protected View mThumbImageView;
    protected ProgressBar mBottomProgressBar;
    protected View mLoadingProgressBar;
    protected ImageView mLockScreen;

    private SurfaceHolder mSurfaceHolder;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private float mDownX;
    private int mDownPosition;
    private int mSeekTimePosition;
    private boolean mChangePosition;

    public StandardGSYVideoPlayer(Context context, Boolean fullFlag) {
        super(context);
        mIfCurrentIsFullscreen = fullFlag;
        init(context);
    }

    public StandardGSYVideoPlayer(Context context) {
        super(context);
        init(context);
    }

    public StandardGSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        View.inflate(context, R.layout.gsy_standard_player, this);
        mTextureViewContainer = (ViewGroup) findViewById(R.id.gsy_surface_container);
        mThumbImageViewLayout = (RelativeLayout) findViewById(R.id.gsy_thumb);
        mTopContainer = (ViewGroup) findViewById(R.id.gsy_layout_top);
        mBackButton = (ImageView) findViewById(R.id.gsy_back);
        mTitleTextView = (TextView) findViewById(R.id.gsy_title);
        mBottomContainer = (ViewGroup) findViewById(R.id.gsy_layout_bottom);
        mCurrentTimeTextView = (TextView) findViewById(R.id.gsy_current);
        mProgressBar = (SeekBar) findViewById(R.id.gsy_progress);
        mTotalTimeTextView = (TextView) findViewById(R.id.gsy_total);
        mFullscreenButton = (ImageView) findViewById(R.id.gsy_fullscreen);
        mBottomProgressBar = (ProgressBar) findViewById(R.id.gsy_bottom_progressbar);
        mStartButton = findViewById(R.id.gsy_start);
        mLoadingProgressBar = findViewById(R.id.gsy_loading);
        mLockScreen = (ImageView) findViewById(R.id.gsy_lock_screen);

        // The video is drawn on a SurfaceView, whereas the library's player by default renders
        // through a TextureView.
        SurfaceView surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        mTextureViewContainer.addView(surfaceView,
                new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

        mFullscreenButton.setImageResource(R.drawable.video_enlarge);
        mProgressBar.setOnSeekBarChangeListener(this);
        mStartButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clickStartIcon();
            }
        });
        mFullscreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIfCurrentIsFullscreen) {
                    clearFullscreenLayout();
                } else {
                    startWindowFullscreen(getContext(), true, true);
                }
            }
        });
        mBackButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIfCurrentIsFullscreen) {
                    clearFullscreenLayout();
                }
            }
        });
        final int touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mTextureViewContainer.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return touchSurface(v, event, touchSlop);
            }
        });
        setStateAndUi(CURRENT_STATE_NORMAL);
    }

    /**
     * Keeps the url and the title; the player goes back to its normal state. The stand-in does not
     * cache (cacheWithPlay): MediaPlayer streams the url.
     */
    public void setUp(String url, boolean cacheWithPlay, String title) {
        if (isCurrentMediaListener()) {
            GSYVideoManager.instance().releaseMediaPlayer();
        }
        mHadPlay = false;
        mOriginUrl = url;
        mUrl = url;
        mTitle = title;
        mTitleTextView.setText(title);
        mCurrentPosition = 0;
        mSeekOnStart = 0;
        setStateAndUi(CURRENT_STATE_NORMAL);
    }

    /**
     * The start button: start (from normal, error or complete), pause, or resume.
     */
    protected void clickStartIcon() {
        if (TextUtils.isEmpty(mUrl)) {
            Debuger.printfError("********" + getResources().getString(R.string.no_url));
            return;
        }
        if (mCurrentState == CURRENT_STATE_NORMAL || mCurrentState == CURRENT_STATE_ERROR) {
            if (mNeedShowWifiTip && !isWifiConnected()) {
                showWifiDialog();
                return;
            }
            startPlayLogic();
        } else if (mCurrentState == CURRENT_STATE_PLAYING) {
            if (isCurrentMediaListener()) {
                mCurrentPosition = getCurrentPositionWhenPlaying();
                GSYVideoManager.instance().getMediaPlayer().pause();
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
        } else if (mCurrentState == CURRENT_STATE_PAUSE) {
            if (mHadPlay && isCurrentMediaListener()) {
                GSYVideoManager.instance().getMediaPlayer().start();
                setStateAndUi(CURRENT_STATE_PLAYING);
            } else {
                // The media was never ready or was released: prepare it again from where it stood.
                mSeekOnStart = mCurrentPosition;
                startPlayLogic();
            }
        } else if (mCurrentState == CURRENT_STATE_AUTO_COMPLETE) {
            startPlayLogic();
        }
    }

    /**
     * Takes over the shared media player and prepares the url; onPrepared starts it.
     */
    public void startPlayLogic() {
        if (TextUtils.isEmpty(mUrl)) {
            Debuger.printfError("********" + getResources().getString(R.string.no_url));
            return;
        }
        GSYVideoManager manager = GSYVideoManager.instance();
        StandardGSYVideoPlayer old = manager.listener();
        if (old != null && old != this) {
            old.mHadPlay = false;
            old.setStateAndUi(CURRENT_STATE_NORMAL);
        }
        // No VideoAllCallBack event is raised when preparing starts, or later when the media is
        // prepared or completes, or when full screen is entered or left. The library's callback is
        // also told of those events. Here the callback hears only of stop and seek clicks.
        manager.setListener(this);
        mHadPlay = false;
        mBackUpPlayingBufferState = -1;
        setStateAndUi(CURRENT_STATE_PREPAREING);
        GSYMediaPlayer player = manager.getMediaPlayer();
        player.setDisplay(mSurfaceHolder);
        player.prepare(mUrl);
    }

    /**
     * The media is ready: it starts unless the player was paused meanwhile.
     */
    public void onPrepared() {
        mHadPlay = true;
        if (mCurrentState != CURRENT_STATE_PREPAREING) {
            return;
        }
        GSYMediaPlayer player = GSYVideoManager.instance().getMediaPlayer();
        if (mSeekOnStart > 0) {
            player.seekTo(mSeekOnStart);
            mSeekOnStart = 0;
        }
        player.start();
        setStateAndUi(CURRENT_STATE_PLAYING);
    }

    public void onAutoCompletion() {
        mCurrentPosition = 0;
        setStateAndUi(CURRENT_STATE_AUTO_COMPLETE);
    }

    public void onError(int what, int extra) {
        Debuger.printfError("media error " + what + " " + extra + " " + mUrl);
        mHadPlay = false;
        setStateAndUi(CURRENT_STATE_ERROR);
    }

    public void onInfo(int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            if (mCurrentState == CURRENT_STATE_PLAYING) {
                mBackUpPlayingBufferState = mCurrentState;
                setStateAndUi(CURRENT_STATE_PLAYING_BUFFERING_START);
            }
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            if (mBackUpPlayingBufferState != -1) {
                if (mCurrentState == CURRENT_STATE_PLAYING_BUFFERING_START) {
                    setStateAndUi(mBackUpPlayingBufferState);
                }
                mBackUpPlayingBufferState = -1;
            }
        }
    }

    /**
     * Pauses playback (or a start still preparing).
     */
    public void onVideoPause() {
        if (mCurrentState == CURRENT_STATE_PREPAREING || mCurrentState == CURRENT_STATE_PLAYING
                || mCurrentState == CURRENT_STATE_PLAYING_BUFFERING_START) {
            if (isCurrentMediaListener()) {
                mCurrentPosition = getCurrentPositionWhenPlaying();
                GSYVideoManager.instance().getMediaPlayer().pause();
            }
            setStateAndUi(CURRENT_STATE_PAUSE);
        }
    }

    /**
     * Releases the media if this player holds it; the player goes back to its normal state.
     */
    public void release() {
        if (isCurrentMediaListener()) {
            GSYVideoManager.instance().releaseMediaPlayer();
        }
        mHadPlay = false;
        setStateAndUi(CURRENT_STATE_NORMAL);
    }

    protected boolean isCurrentMediaListener() {
        return GSYVideoManager.instance().listener() == this;
    }

    /**
     * The full-screen copy while there is one, else this player.
     */
    public StandardGSYVideoPlayer getCurrentPlayer() {
        Activity activity = CommonUtil.scanForActivity(getContext());
        if (activity != null) {
            View full = activity.findViewById(FULLSCREEN_ID);
            if (full instanceof StandardGSYVideoPlayer) {
                return (StandardGSYVideoPlayer) full;
            }
        }
        return this;
    }

    /**
     * Duration of the media in ms (0 until it is prepared for this player).
     */
    public int getDuration() {
        if (!isCurrentMediaListener()) {
            return 0;
        }
        return GSYVideoManager.instance().getMediaPlayer().getDuration();
    }

    private int getCurrentPositionWhenPlaying() {
        if (isCurrentMediaListener() && (mCurrentState == CURRENT_STATE_PLAYING
                || mCurrentState == CURRENT_STATE_PAUSE
                || mCurrentState == CURRENT_STATE_PLAYING_BUFFERING_START)) {
            return GSYVideoManager.instance().getMediaPlayer().getCurrentPosition();
        }
        return mCurrentPosition;
    }

    protected void setStateAndUi(int state) {
        mCurrentState = state;
        switch (state) {
            case CURRENT_STATE_NORMAL:
                cancelProgressTimer();
                cancelDismissControlViewTimer();
                resetProgressAndTime();
                changeUiToNormal();
                break;
            case CURRENT_STATE_PREPAREING:
                resetProgressAndTime();
                changeUiToPreparingShow();
                startDismissControlViewTimer();
                break;
            case CURRENT_STATE_PLAYING:
                startProgressTimer();
                changeUiToPlayingShow();
                startDismissControlViewTimer();
                break;
            case CURRENT_STATE_PLAYING_BUFFERING_START:
                changeUiToPlayingBufferingShow();
                break;
            case CURRENT_STATE_PAUSE:
                cancelProgressTimer();
                setTextAndProgress();
                changeUiToPauseShow();
                cancelDismissControlViewTimer();
                break;
            case CURRENT_STATE_AUTO_COMPLETE:
                cancelProgressTimer();
                cancelDismissControlViewTimer();
                mProgressBar.setProgress(100);
                mBottomProgressBar.setProgress(100);
                mCurrentTimeTextView.setText(mTotalTimeTextView.getText());
                changeUiToCompleteShow();
                break;
            case CURRENT_STATE_ERROR:
                cancelProgressTimer();
                cancelDismissControlViewTimer();
                changeUiToError();
                break;
            default:
                break;
        }
    }

    // ---- progress and controls timers ----

    private final Runnable mProgressTask = new Runnable() {
        @Override
        public void run() {
            if (mCurrentState == CURRENT_STATE_PLAYING) {
                setTextAndProgress();
            }
            if (mCurrentState == CURRENT_STATE_PLAYING || mCurrentState == CURRENT_STATE_PLAYING_BUFFERING_START) {
                mHandler.postDelayed(this, PROGRESS_INTERVAL);
            }
        }
    };

    private final Runnable mDismissControlTask = new Runnable() {
        @Override
        public void run() {
            if (mCurrentState != CURRENT_STATE_NORMAL && mCurrentState != CURRENT_STATE_ERROR
                    && mCurrentState != CURRENT_STATE_AUTO_COMPLETE) {
                changeUiToClear();
            }
        }
    };

    protected void startProgressTimer() {
        mHandler.removeCallbacks(mProgressTask);
        mHandler.post(mProgressTask);
    }

    protected void cancelProgressTimer() {
        mHandler.removeCallbacks(mProgressTask);
    }

    protected void startDismissControlViewTimer() {
        mHandler.removeCallbacks(mDismissControlTask);
        mHandler.postDelayed(mDismissControlTask, DISMISS_CONTROL_TIME);
    }

    protected void cancelDismissControlViewTimer() {
        mHandler.removeCallbacks(mDismissControlTask);
    }

    private void setTextAndProgress() {
        int position = getCurrentPositionWhenPlaying();
        int duration = getDuration();
        int progress = duration > 0 ? (int) ((long) position * 100 / duration) : 0;
        if (!mProgressBar.isPressed() && !mChangePosition) {
            mProgressBar.setProgress(progress);
            mCurrentTimeTextView.setText(CommonUtil.stringForTime(position));
        }
        mBottomProgressBar.setProgress(progress);
        mTotalTimeTextView.setText(CommonUtil.stringForTime(duration));
    }

    private void resetProgressAndTime() {
        mProgressBar.setProgress(0);
        mBottomProgressBar.setProgress(0);
        mCurrentTimeTextView.setText(CommonUtil.stringForTime(0));
        mTotalTimeTextView.setText(CommonUtil.stringForTime(0));
    }

    // ---- seek bar ----

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            mCurrentTimeTextView.setText(CommonUtil.stringForTime((int) ((long) progress * getDuration() / 100)));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        cancelDismissControlViewTimer();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (mVideoAllCallBack != null && isCurrentMediaListener()) {
            if (isIfCurrentIsFullscreen()) {
                Debuger.printfLog("onClickSeekbarFullscreen");
                mVideoAllCallBack.onClickSeekbarFullscreen(mOriginUrl, mTitle, this);
            } else {
                Debuger.printfLog("onClickSeekbar");
                mVideoAllCallBack.onClickSeekbar(mOriginUrl, mTitle, this);
            }
        }
        if (mHadPlay && isCurrentMediaListener()) {
            int time = (int) ((long) seekBar.getProgress() * getDuration() / 100);
            GSYVideoManager.instance().getMediaPlayer().seekTo(time);
            mCurrentPosition = time;
        }
        startDismissControlViewTimer();
    }

    // ---- touches on the video ----

    /**
     * A tap toggles the controls; a horizontal swipe (while the touch widget is on and the media
     * is ready) seeks by the swiped share of the view's width times the duration.
     */
    private boolean touchSurface(View v, MotionEvent event, int touchSlop) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownPosition = getCurrentPositionWhenPlaying();
                mChangePosition = false;
                break;
            // A move is used only for a horizontal seek, and a vertical swipe does nothing here.
            // In the library, a vertical swipe on the video changes the brightness or the volume.
            case MotionEvent.ACTION_MOVE:
                float deltaX = event.getX() - mDownX;
                int duration = getDuration();
                if (!mChangePosition && mIsTouchWiget && mHadPlay && duration > 0
                        && Math.abs(deltaX) > touchSlop) {
                    mChangePosition = true;
                    cancelDismissControlViewTimer();
                }
                if (mChangePosition && v.getWidth() > 0) {
                    mSeekTimePosition = (int) (mDownPosition + deltaX * duration / v.getWidth());
                    mSeekTimePosition = Math.max(0, Math.min(duration, mSeekTimePosition));
                    mProgressBar.setProgress((int) ((long) mSeekTimePosition * 100 / duration));
                    mCurrentTimeTextView.setText(CommonUtil.stringForTime(mSeekTimePosition));
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mChangePosition) {
                    mChangePosition = false;
                    if (isCurrentMediaListener()) {
                        GSYVideoManager.instance().getMediaPlayer().seekTo(mSeekTimePosition);
                        mCurrentPosition = mSeekTimePosition;
                    }
                    startDismissControlViewTimer();
                } else {
                    onClickUiToggle();
                    startDismissControlViewTimer();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                mChangePosition = false;
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Shows the controls of the current state if they are hidden, else hides them.
     */
    protected void onClickUiToggle() {
        if (mCurrentState == CURRENT_STATE_NORMAL || mCurrentState == CURRENT_STATE_ERROR) {
            return;
        }
        if (mBottomContainer.getVisibility() == VISIBLE) {
            changeUiToClear();
            return;
        }
        switch (mCurrentState) {
            case CURRENT_STATE_PREPAREING:
                changeUiToPreparingShow();
                break;
            case CURRENT_STATE_PLAYING:
                changeUiToPlayingShow();
                break;
            case CURRENT_STATE_PLAYING_BUFFERING_START:
                changeUiToPlayingBufferingShow();
                break;
            case CURRENT_STATE_PAUSE:
                changeUiToPauseShow();
                break;
            case CURRENT_STATE_AUTO_COMPLETE:
                changeUiToCompleteShow();
                break;
            default:
                break;
        }
    }

    // ---- UI of each state ----

    protected void setViewShowState(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    protected void changeUiToNormal() {
        Debuger.printfLog("changeUiToNormal");
        setViewShowState(mTopContainer, VISIBLE);
        setViewShowState(mBottomContainer, INVISIBLE);
        setViewShowState(mStartButton, VISIBLE);
        setViewShowState(mLoadingProgressBar, INVISIBLE);
        setViewShowState(mThumbImageViewLayout, VISIBLE);
        setViewShowState(mBottomProgressBar, INVISIBLE);
        setViewShowState(mLockScreen, GONE);
        resetLoading();
        updateStartImage();
    }

    protected void changeUiToPreparingShow() {
        Debuger.printfLog("changeUiToPreparingShow");
        setViewShowState(mTopContainer, VISIBLE);
        setViewShowState(mBottomContainer, VISIBLE);
        setViewShowState(mStartButton, INVISIBLE);
        setViewShowState(mLoadingProgressBar, VISIBLE);
        setViewShowState(mThumbImageViewLayout, INVISIBLE);
        setViewShowState(mBottomProgressBar, INVISIBLE);
        setViewShowState(mLockScreen, GONE);
        startLoading();
    }

    protected void changeUiToPlayingShow() {
        Debuger.printfLog("changeUiToPlayingShow");
        setViewShowState(mTopContainer, VISIBLE);
        setViewShowState(mBottomContainer, VISIBLE);
        setViewShowState(mStartButton, VISIBLE);
        setViewShowState(mLoadingProgressBar, INVISIBLE);
        setViewShowState(mThumbImageViewLayout, INVISIBLE);
        setViewShowState(mBottomProgressBar, INVISIBLE);
        // The lock button can be shown here, but no click listener is ever set on it, so tapping
        // it does nothing. In the library, tapping it locks the controls in full screen.
        setViewShowState(mLockScreen, (mIfCurrentIsFullscreen && mNeedLockFull) ? VISIBLE : GONE);
        resetLoading();
        updateStartImage();
    }

    protected void changeUiToPauseShow() {
        Debuger.printfLog("changeUiToPauseShow");
        setViewShowState(mTopContainer, VISIBLE);
        setViewShowState(mBottomContainer, VISIBLE);
        setViewShowState(mStartButton, VISIBLE);
        setViewShowState(mLoadingProgressBar, INVISIBLE);
        setViewShowState(mThumbImageViewLayout, INVISIBLE);
        setViewShowState(mBottomProgressBar, INVISIBLE);
        setViewShowState(mLockScreen, (mIfCurrentIsFullscreen && mNeedLockFull) ? VISIBLE : GONE);
        resetLoading();
        updateStartImage();
        updatePauseCover();
    }

    protected void changeUiToPlayingBufferingShow() {
        Debuger.printfLog("changeUiToPlayingBufferingShow");
        setViewShowState(mTopContainer, VISIBLE);
        setViewShowState(mBottomContainer, VISIBLE);
        setViewShowState(mStartButton, INVISIBLE);
        setViewShowState(mLoadingProgressBar, VISIBLE);
        setViewShowState(mThumbImageViewLayout, INVISIBLE);
        setViewShowState(mBottomProgressBar, INVISIBLE);
        setViewShowState(mLockScreen, GONE);
        startLoading();
    }

    protected void changeUiToCompleteShow() {
        Debuger.printfLog("changeUiToCompleteShow");
        setViewShowState(mTopContainer, VISIBLE);
        setViewShowState(mBottomContainer, VISIBLE);
        setViewShowState(mStartButton, VISIBLE);
        setViewShowState(mLoadingProgressBar, INVISIBLE);
        setViewShowState(mThumbImageViewLayout, VISIBLE);
        setViewShowState(mBottomProgressBar, INVISIBLE);
        setViewShowState(mLockScreen, GONE);
        resetLoading();
        updateStartImage();
    }

    protected void changeUiToError() {
        Debuger.printfLog("changeUiToError");
        setViewShowState(mTopContainer, INVISIBLE);
        setViewShowState(mBottomContainer, INVISIBLE);
        setViewShowState(mStartButton, VISIBLE);
        setViewShowState(mLoadingProgressBar, INVISIBLE);
        setViewShowState(mThumbImageViewLayout, INVISIBLE);
        setViewShowState(mBottomProgressBar, INVISIBLE);
        setViewShowState(mLockScreen, GONE);
        resetLoading();
        updateStartImage();
    }

    /**
     * Controls hidden: only the thin progress line at the bottom stays.
     */
    protected void changeUiToClear() {
        Debuger.printfLog("changeUiToClear");
        setViewShowState(mTopContainer, INVISIBLE);
        setViewShowState(mBottomContainer, INVISIBLE);
        setViewShowState(mStartButton, INVISIBLE);
        setViewShowState(mLoadingProgressBar, INVISIBLE);
        setViewShowState(mThumbImageViewLayout, INVISIBLE);
        setViewShowState(mBottomProgressBar, VISIBLE);
        setViewShowState(mLockScreen, GONE);
        resetLoading();
    }

    private void startLoading() {
        if (mLoadingProgressBar instanceof ENDownloadView
                && ((ENDownloadView) mLoadingProgressBar).getCurrentState() == ENDownloadView.STATE_PRE) {
            ((ENDownloadView) mLoadingProgressBar).start();
        }
    }

    private void resetLoading() {
        if (mLoadingProgressBar instanceof ENDownloadView) {
            ((ENDownloadView) mLoadingProgressBar).reset();
        }
    }

    /**
     * Start button image: pause while playing, retry after an error, play otherwise.
     */
    protected void updateStartImage() {
        if (mStartButton instanceof ImageView) {
            ImageView imageView = (ImageView) mStartButton;
            if (mCurrentState == CURRENT_STATE_PLAYING) {
                imageView.setImageResource(android.R.drawable.ic_media_pause);
            } else if (mCurrentState == CURRENT_STATE_ERROR) {
                imageView.setImageResource(android.R.drawable.ic_menu_rotate);
            } else {
                imageView.setImageResource(android.R.drawable.ic_media_play);
            }
        }
    }

    /**
     * The paused frame stays on the video surface (a SurfaceView keeps the last frame drawn), so
     * the surface is kept shown while paused.
     */
    protected void updatePauseCover() {
        setViewShowState(mTextureViewContainer, VISIBLE);
    }

    /**
     * A view shown over the video while nothing plays (e.g. a cover).
     */
    public void setThumbImageView(View view) {
        mThumbImageView = view;
        mThumbImageViewLayout.removeAllViews();
        mThumbImageViewLayout.addView(view, new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public ImageView getBackButton() {
        return mBackButton;
    }

    public ImageView getFullscreenButton() {
        return mFullscreenButton;
    }

    public boolean isIfCurrentIsFullscreen() {
        return mIfCurrentIsFullscreen;
    }

    /**
     * Whether a horizontal swipe on the video seeks.
     */
    public void setIsTouchWiget(boolean isTouchWiget) {
        mIsTouchWiget = isTouchWiget;
    }

    /**
     * Whether full screen turns the screen to landscape (following the sensor).
     */
    public void setRotateViewAuto(boolean rotateViewAuto) {
        mRotateViewAuto = rotateViewAuto;
    }

    /**
     * Whether starting playback off Wi-Fi asks first.
     */
    public void setNeedShowWifiTip(boolean needShowWifiTip) {
        mNeedShowWifiTip = needShowWifiTip;
    }

    private boolean isWifiConnected() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private void showWifiDialog() {
        new AlertDialog.Builder(CommonUtil.getActivityContext(getContext()))
                .setMessage(R.string.gsy_tips_not_wifi)
                .setPositiveButton(R.string.gsy_tips_not_wifi_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        startPlayLogic();
                    }
                })
                .setNegativeButton(R.string.gsy_tips_not_wifi_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    // ---- full screen ----

    private ViewGroup getViewGroup() {
        return (ViewGroup) CommonUtil.scanForActivity(getContext()).findViewById(Window.ID_ANDROID_CONTENT);
    }

    /**
     * Shows a copy of this player (same class, made with its (Context, Boolean) constructor) over
     * the activity's content, hiding the action bar / status bar as asked; the media plays on in
     * the copy. Returns the copy, or null if it could not be made.
     */
    public StandardGSYVideoPlayer startWindowFullscreen(Context context, boolean actionBar, boolean statusBar) {
        Activity activity = CommonUtil.scanForActivity(context);
        mSystemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
        CommonUtil.hideSupportActionBar(context, actionBar, statusBar);
        if (mHideKey) {
            CommonUtil.hideNavKey(context);
        }
        mActionBar = actionBar;
        mStatusBar = statusBar;
        ViewGroup vp = getViewGroup();
        View old = vp.findViewById(FULLSCREEN_ID);
        if (old != null && old.getParent() != null) {
            vp.removeView((View) old.getParent());
        }
        try {
            StandardGSYVideoPlayer full = getClass().getConstructor(Context.class, Boolean.class)
                    .newInstance(CommonUtil.getActivityContext(context), true);
            full.setId(FULLSCREEN_ID);
            cloneParams(this, full);
            FrameLayout frameLayout = new FrameLayout(context);
            frameLayout.setBackgroundColor(Color.BLACK);
            frameLayout.addView(full, new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            vp.addView(frameLayout, new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            OnClickListener exit = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearFullscreenLayout();
                }
            };
            full.getFullscreenButton().setImageResource(R.drawable.video_shrink);
            full.getFullscreenButton().setOnClickListener(exit);
            full.getBackButton().setVisibility(VISIBLE);
            full.getBackButton().setOnClickListener(exit);
            if (isCurrentMediaListener()) {
                GSYVideoManager.instance().setListener(full);
            }
            mIfCurrentIsFullscreen = true;
            cancelProgressTimer();
            cancelDismissControlViewTimer();
            full.setStateAndUi(full.mCurrentState);
            if (mRotateViewAuto) {
                mOrientationBeforeFull = activity.getRequestedOrientation();
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
            return full;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Leaves full screen (after the current event: the click may come from the copy removed).
     */
    protected void clearFullscreenLayout() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                backToNormal();
            }
        });
    }

    /**
     * Removes the full-screen copy and takes its state and the media back.
     */
    protected void backToNormal() {
        ViewGroup vp = getViewGroup();
        View oldF = vp.findViewById(FULLSCREEN_ID);
        if (oldF instanceof StandardGSYVideoPlayer && oldF != this) {
            StandardGSYVideoPlayer full = (StandardGSYVideoPlayer) oldF;
            full.cancelProgressTimer();
            full.cancelDismissControlViewTimer();
            cloneParams(full, this);
            if (full.isCurrentMediaListener()) {
                GSYVideoManager.instance().setListener(this);
                GSYVideoManager.instance().getMediaPlayer().setDisplay(mSurfaceHolder);
            }
            if (oldF.getParent() != null) {
                vp.removeView((View) oldF.getParent());
            }
        }
        if (!mIfCurrentIsFullscreen) {
            return;
        }
        mIfCurrentIsFullscreen = false;
        if (mHideKey) {
            CommonUtil.showNavKey(getContext(), mSystemUiVisibility);
        }
        CommonUtil.showSupportActionBar(getContext(), mActionBar, mStatusBar);
        if (mOrientationBeforeFull != -2) {
            CommonUtil.scanForActivity(getContext()).setRequestedOrientation(mOrientationBeforeFull);
            mOrientationBeforeFull = -2;
        }
        setStateAndUi(mCurrentState);
    }

    private static void cloneParams(StandardGSYVideoPlayer from, StandardGSYVideoPlayer to) {
        to.mUrl = from.mUrl;
        to.mOriginUrl = from.mOriginUrl;
        to.mTitle = from.mTitle;
        to.mTitleTextView.setText(from.mTitle);
        to.mCurrentState = from.mCurrentState;
        to.mBackUpPlayingBufferState = from.mBackUpPlayingBufferState;
        to.mHadPlay = from.mHadPlay;
        to.mCurrentPosition = from.getCurrentPositionWhenPlaying();
        to.mSeekOnStart = from.mSeekOnStart;
        to.mIsTouchWiget = from.mIsTouchWiget;
        to.mRotateViewAuto = from.mRotateViewAuto;
        to.mNeedShowWifiTip = from.mNeedShowWifiTip;
        to.mNeedLockFull = from.mNeedLockFull;
        to.mVideoAllCallBack = from.mVideoAllCallBack;
        to.mProgressBar.setProgress(from.mProgressBar.getProgress());
        to.mBottomProgressBar.setProgress(from.mBottomProgressBar.getProgress());
        to.mCurrentTimeTextView.setText(from.mCurrentTimeTextView.getText());
        to.mTotalTimeTextView.setText(from.mTotalTimeTextView.getText());
    }

    // ---- video surface ----

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceHolder = holder;
        if (isCurrentMediaListener()) {
            GSYVideoManager.instance().getMediaPlayer().setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceHolder = null;
        if (isCurrentMediaListener()) {
            GSYVideoManager.instance().getMediaPlayer().setDisplay(null);
        }
    }

    @Override
    public void surfaceRedrawNeeded(SurfaceHolder holder) {
        // The media player draws its frames on the surface itself.
    }
}
