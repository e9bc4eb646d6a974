/*
 * Shows a WebRTC video track in a SurfaceViewRendererImp, with an empty placeholder while no track
 * is attached. Callers hand over the EGL context with init(EglBase.Context) before the first
 * setMediaTrackInfo, because the surface renderer is set up once, from that stored context, when
 * the first track arrives. A tap builds a second instance of the same class by reflection and
 * gives it the same EGL context and track. That copy is added inside a black FrameLayout to the
 * activity's content view, optionally growing from this view's saved screen position. Tapping the
 * copy disposes it, removes its wrapper and restores the bars and navigation keys.
 */
package com.bradanex.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.transition.TransitionManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bradanex.vvroom.R;
import com.shuyu.gsyvideoplayer.utils.CommonUtil;

import org.webrtc.EglBase;
import org.webrtc.Logging;
import org.webrtc.RendererCommon;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoTrack;

/**
 * 屏幕共享视频视图，点击后可切换到全屏显示
 */
public class ScreenShareView extends FrameLayout {
    private static final String TAG = ScreenShareView.class.getSimpleName();

    public final static int SMALL_ID = 184778;

    public final static int FULLSCREEN_ID = 185597;

    private double lastSpan = 0; // 上次的长度


    private View mView;
    private boolean inited = false;
    private boolean surfaceViewInited = false;
    private View vEmpty;
    private ImageView fullscreenButton;
    protected ImageView backButton;
    private SurfaceViewRendererImp svrPeer;
    private VideoTrack videoTrack;
    private VideoRenderer videoRenderer;
    private EglBase.Context glEglBaseContext;
    private boolean mirror;
    private boolean onTop;

    public ScreenShareView(@NonNull Context context) {
        super(context);
        init();
    }

    public ScreenShareView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ScreenShareView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public ScreenShareView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        if (inited) {
            return;
        }

        inited = true;

        // With this view as root, the layout is attached here and the returned view is this view
        // itself.
        mView = inflate(getContext(), R.layout.view_screen_share, this);
        svrPeer = mView.findViewById(R.id.screen_share_video_view);
        vEmpty = mView.findViewById(R.id.peer_empty_view);
        fullscreenButton = mView.findViewById(R.id.view_fullscreen);
        // The fullscreen button stays hidden until setMediaTrackInfo attaches a track.
        fullscreenButton.setVisibility(View.GONE);
        backButton = mView.findViewById(R.id.view_back);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fullscreenButton != null) {
                    startWindowFullscreen(getContext(), false, true);
                }
            }
        });
        // The listener removes itself on its first call, so the renderer gets the parent bounds
        // from the first layout pass only.
        mView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Passes this view's right and bottom edges, in parent coordinates, and then its
                // top and bottom.
                svrPeer.setFatherW_H(mView.getRight(), mView.getBottom());
                svrPeer.setFatherTopAndBottom(mView.getTop(), mView.getBottom());
            }
        });
    }

    /**
     * Only stores the context; initSurfaceView reads it when the first track arrives, so this call
     * must come before setMediaTrackInfo.
     */
    public void init(EglBase.Context glEglBaseContext) {
        this.glEglBaseContext = glEglBaseContext;
    }

    public void setMediaTrackInfo(VideoTrack videoTrack) {
        Logging.d(TAG, "setMediaTrackInfo " + (videoTrack == null ? "empty" : "has track"));
        // A null track is ignored, and so is the track already shown, so repeated calls never add
        // a second renderer to the same track.
        if (videoTrack == null) {
            return;
        }
        if (this.videoTrack == videoTrack) {
            return;
        }

        // The old renderer is detached before the field is replaced; otherwise the previous track
        // would keep feeding this surface.
        removeVideoTrack();
        this.videoTrack = videoTrack;

        // Does nothing after the first call until dispose resets the flag.
        initSurfaceView();

        // The renderer pushes the track's frames into svrPeer; it is kept so removeVideoTrack can
        // detach exactly this renderer.
        videoRenderer = new VideoRenderer(svrPeer);
        this.videoTrack.addRenderer(videoRenderer);

        vEmpty.setVisibility(View.GONE);
        fullscreenButton.setVisibility(View.VISIBLE);
        svrPeer.setVisibility(View.VISIBLE);
    }

    public ImageView getFullscreenButton() {
        return fullscreenButton;
    }

    public ImageView getBackButton() {
        return backButton;
    }

    /**
     * Same body as onPeerClosed: detach the track and show the placeholder again.
     */
    public void onVideoClose() {
        Logging.d(TAG, "onVideoClose");
        removeVideoTrack();

        vEmpty.setVisibility(View.VISIBLE);
        fullscreenButton.setVisibility(View.GONE);
        svrPeer.setVisibility(View.GONE);
    }

    public void onPeerClosed() {
        removeVideoTrack();

        vEmpty.setVisibility(View.VISIBLE);
        fullscreenButton.setVisibility(View.GONE);
        svrPeer.setVisibility(View.GONE);
    }

    public void onAudioPaused() {
    }

    public void onAudioResume() {
    }

    /**
     * Resets surfaceViewInited after release, so a later setMediaTrackInfo sets the surface up
     * again.
     */
    public void dispose() {
        removeVideoTrack();

        svrPeer.release();
        surfaceViewInited = false;
    }

    /**
     * The renderer is removed from the track before both references are cleared; with no track
     * held it does nothing.
     */
    private void removeVideoTrack() {
        if (videoTrack == null) {
            return;
        }
        if (videoRenderer != null) {
            videoTrack.removeRenderer(videoRenderer);
            videoRenderer = null;
        }
        videoTrack = null;
    }

    /**
     * Before the surface is set up, the value is only stored; initSurfaceView applies it later.
     */
    public void setMirror(boolean mirror) {
        this.mirror = mirror;
        if (surfaceViewInited) {
            svrPeer.setMirror(mirror);
        }
    }

    /**
     * Stored the same way as mirror, but initSurfaceView applies the stored value only when it is
     * true.
     */
    public void setOnTop(boolean onTop) {
        this.onTop = onTop;
        if (surfaceViewInited) {
            svrPeer.setZOrderOnTop(this.onTop);
        }
    }

    /**
     * Both orientation cases use aspect fit, so the whole frame shows with letterboxing rather
     * than being cropped.
     */
    private void initSurfaceView() {
        if (surfaceViewInited) {
            return;
        }
        surfaceViewInited = true;
        svrPeer.init(glEglBaseContext, null);
        svrPeer.setZOrderMediaOverlay(true);
        svrPeer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT, RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        svrPeer.setMirror(mirror);
        if (onTop) {
            svrPeer.setZOrderOnTop(onTop);
        }
    }

    private float centerPointX, centerPointY;
    private float deltaRatio;
    private double nLenStart, nLenEnd;

    private float startX;
    private float startY;

    private int leftPosition, rightPosition;

    private int video_width;
    private int video_height;

    private float lastMoveX = -1;
    private float lastMoveY = -1;

    private float startVol;
    private float currentVol;
    private float movedDeltaX;
    private float movedDeltaY;
    private Boolean isControling;
    private Boolean mTouching;
    private float totalRatio;

    private int full_screen_width = 0;
    private int full_screen_height = 0;

    /**
     * Static, so every instance shares it; the fullscreen copy setting it true also changes what
     * the original reports.
     */
    private static boolean mIfCurrentIsFullscreen = false;
    protected int mSystemUiVisibility;
    /**
     * Allocated in startWindowFullscreen; saveLocationStatus writes into them and needs them
     * non-null.
     */
    protected int[] mListItemRect;
    protected int[] mListItemSize;
    protected boolean mActionBar = false;
    protected boolean mStatusBar = false;
    protected boolean mHideKey = true;
    protected boolean mShowFullAnimation = true;
    protected boolean mRotateViewAuto = true;
    protected int mEnlargeImageRes = -1;
    protected int mShrinkImageRes = -1;

    public int getEnlargeImageRes() {
        // -1 means no custom image was set, so the default enlarge drawable is used.
        if (mEnlargeImageRes == -1) {
            return R.drawable.video_enlarge;
        }
        return mEnlargeImageRes;
    }

    public void setEnlargeImageRes(int mEnlargeImageRes) {
        this.mEnlargeImageRes = mEnlargeImageRes;
    }

    public int getShrinkImageRes() {
        if (mShrinkImageRes == -1) {
            return R.drawable.video_shrink;
        }
        return mShrinkImageRes;
    }

    public void setShrinkImageRes(int mShrinkImageRes) {
        this.mShrinkImageRes = mShrinkImageRes;
    }

    public boolean isShowFullAnimation() {
        return mShowFullAnimation;
    }

    public boolean isIfCurrentIsFullscreen() {
        return mIfCurrentIsFullscreen;
    }

    public void setIfCurrentIsFullscreen(boolean ifCurrentIsFullscreen) {
        mIfCurrentIsFullscreen = ifCurrentIsFullscreen;
    }

    /**
     * Removes the parent of the found view, the black FrameLayout wrapper, rather than the view
     * itself.
     */
    private void removeVideo(ViewGroup vp, int id) {
        View old = vp.findViewById(id);
        if (old != null) {
            if (old.getParent() != null) {
                ViewGroup viewGroup = (ViewGroup) old.getParent();
                vp.removeView(viewGroup);
            }
        }
    }

    private void saveLocationStatus(Context context, boolean statusBar, boolean actionBar) {
        // Example: the view sits at screen (0, 300) and the status bar is 72 px with statusBar
        // true, so the saved position becomes (0, 228); an action bar height is also subtracted
        // when actionBar is true.
        getLocationOnScreen(mListItemRect);
        int statusBarH = CommonUtil.getStatusBarHeight(context);
        // The cast requires the context to be an Activity.
        int actionBerH = CommonUtil.getActionBarHeight((Activity) context);
        if (statusBar) {
            mListItemRect[1] = mListItemRect[1] - statusBarH;
        }
        if (actionBar) {
            mListItemRect[1] = mListItemRect[1] - actionBerH;
        }
        mListItemSize[0] = getWidth();
        mListItemSize[1] = getHeight();
    }

    private ViewGroup getViewGroup() {
        // The activity's content frame, found from this view's context, is where the fullscreen
        // wrapper is added and looked up.
        return (ViewGroup) CommonUtil.scanForActivity(getContext()).findViewById(Window.ID_ANDROID_CONTENT);
    }

    private void test() {
        // Rotates this view from 0 to 90 degrees over 100 ms.
        android.view.animation.RotateAnimation animation = new RotateAnimation(0, 90F);
        animation.setDuration(100);
        //动画停留在结束状态
        animation.setFillAfter(true);
        //开始动画
        startAnimation(animation);
    }

    protected Context getActivityContext() {
        return CommonUtil.getActivityContext(getContext());
    }

    /**
     * 全屏时将对应处理参数逻辑赋给全屏播放器
     */
    protected void resolveFullVideoShow(final Context context, final ScreenShareView videoView, FrameLayout
            frameLayout, VideoTrack videoTrack) {

        // The cast holds because the copy was added to a FrameLayout; switching from the saved
        // size and margins to MATCH_PARENT with no margins makes it fill the wrapper.
        FrameLayout.LayoutParams lpParent = (FrameLayout.LayoutParams) videoView.getLayoutParams();
        lpParent.setMargins(0, 0, 0, 0);
        lpParent.height = ViewGroup.LayoutParams.MATCH_PARENT;
        lpParent.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lpParent.gravity = Gravity.CENTER;
        videoView.setLayoutParams(lpParent);
        videoView.setIfCurrentIsFullscreen(true);
        // When the animation is on, the views are made visible 300 ms later; otherwise the
        // non-animated path, which left them INVISIBLE, shows them at once.
        if (isShowFullAnimation()) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    videoView.setVisibility(VISIBLE);
                    frameLayout.setVisibility(VISIBLE);
                }
            }, 300);
        } else {
            videoView.setVisibility(VISIBLE);
            frameLayout.setVisibility(VISIBLE);
        }
        mIfCurrentIsFullscreen = true;
    }

    protected void resolveNormalVideoShow(View oldF, ViewGroup vp, ScreenShareView gsyVideoPlayer) {
        if (oldF != null && oldF.getParent() != null) {
            ViewGroup oldVP = (ViewGroup) oldF.getParent();
            // Removes the wrapper holding the fullscreen copy from the content view.
            vp.removeView(oldVP);//remove full
        }
        mIfCurrentIsFullscreen = false;
        if (mHideKey) {
            // Restores the system UI visibility saved at the start of startWindowFullscreen.
            CommonUtil.showNavKey(getContext(), mSystemUiVisibility);
        }
        CommonUtil.showSupportActionBar(getContext(), mActionBar, mStatusBar);
        // Puts the enlarge image back on this view's button.
        getFullscreenButton().setImageResource(getEnlargeImageRes());
    }

    /**
     * 退出全屏
     */
    public void clearFullscreenLayout() {
        mIfCurrentIsFullscreen = false;
        // The copy is found by its fixed id in the activity content view and disposed, which
        // detaches its renderer from the shared track.
        View vp = getViewGroup().findViewById(FULLSCREEN_ID);
        if (vp != null) {
            ScreenShareView gsyVideoPlayer = (ScreenShareView) vp;
            mIfCurrentIsFullscreen = false;
            gsyVideoPlayer.dispose();

        }
        // Posting with delay 0 runs the removal in a later message, after the current click has
        // been handled.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                backToNormal();
            }
        }, 0);
    }

    /**
     * 退出全屏的
     */
    protected void backToNormal() {
        // The bars and keys are restored even when no fullscreen copy is found.
        ViewGroup vp = getViewGroup();
        final View oldF = vp.findViewById(FULLSCREEN_ID);
        if (oldF != null) {
            ScreenShareView gsyVideoPlayer = (ScreenShareView) oldF;
            resolveNormalVideoShow(oldF, vp, gsyVideoPlayer);
        } else {
            resolveNormalVideoShow(null, vp, null);
        }
    }

    /**
     * 进入全屏，返回新建的全屏视图
     */
    public ScreenShareView startWindowFullscreen(Context context, boolean hideActionBar, boolean hideStatusBar) {
        // Saved before hiding the navigation keys so resolveNormalVideoShow can restore them; the
        // cast requires an Activity context.
        mSystemUiVisibility = ((Activity) context).getWindow().getDecorView().getSystemUiVisibility();
        CommonUtil.hideSupportActionBar(context, hideActionBar, hideStatusBar);
        if (mHideKey) {
            CommonUtil.hideNavKey(context);
        }
        this.mActionBar = hideActionBar;
        this.mStatusBar = hideStatusBar;
        mListItemRect = new int[2];
        mListItemSize = new int[2];
        ViewGroup vpAndroidContent = getViewGroup();
        //之前添加过则移除掉
        removeVideo(vpAndroidContent, FULLSCREEN_ID);
        // Records this view's on-screen position and size, which become the copy's starting
        // margins and size.
        saveLocationStatus(context, hideStatusBar, hideActionBar);
        ScreenShareView fullPlayer = null;
        try {
            //需要全屏
            fullPlayer = (ScreenShareView) getClass().getConstructor(Context.class).newInstance(getActivityContext());
            fullPlayer.setId(FULLSCREEN_ID);
            fullPlayer.setIfCurrentIsFullscreen(true);
            // Set before setMediaTrackInfo so that initSurfaceView applies the top z-order when it
            // sets the copy's surface up.
            fullPlayer.setOnTop(true);
            if (glEglBaseContext != null) {
                // Must come before setMediaTrackInfo, which sets the surface up from this context.
                fullPlayer.init(glEglBaseContext);
            }
            if (videoTrack != null) {
                // The copy adds its own renderer to the same track, so both this view and the copy
                // receive frames.
                fullPlayer.setMediaTrackInfo(videoTrack);
            }
            // Replaces the enter-fullscreen listener the copy set in its own init, so tapping the
            // copy leaves fullscreen and does not open another copy.
            fullPlayer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearFullscreenLayout();
                }
            });
            if (fullPlayer.getFullscreenButton() != null) {
                fullPlayer.getFullscreenButton().setImageResource(getShrinkImageRes());
            }
            if (fullPlayer.getBackButton() != null) {
                fullPlayer.getBackButton().setVisibility(VISIBLE);
            }
            FrameLayout.LayoutParams lpParent = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            FrameLayout frameLayout = new FrameLayout(context);
            frameLayout.setBackgroundColor(Color.BLACK);
            if (mShowFullAnimation) {
                // Example: a 400×300 view saved at (0, 228) starts as a 400×300 copy at those
                // margins; 300 ms later resolveFullVideoShow switches it to MATCH_PARENT and the
                // delayed transition animates the growth.
                FrameLayout.LayoutParams lpFull = new FrameLayout.LayoutParams(getWidth(), getHeight());
                lpFull.setMargins(mListItemRect[0], mListItemRect[1], 0, 0);
                frameLayout.addView(fullPlayer, lpFull);
                vpAndroidContent.addView(frameLayout, lpParent);
                final ScreenShareView finalFull = fullPlayer;
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        TransitionManager.beginDelayedTransition(vpAndroidContent);
                        resolveFullVideoShow(context, finalFull, frameLayout, videoTrack);
                    }
                }, 300);
            } else {
                // Without the animation no margins are set, and the copy and wrapper stay
                // invisible until resolveFullVideoShow shows them at once.
                FrameLayout.LayoutParams lpFull = new FrameLayout.LayoutParams(getWidth(), getHeight());
                frameLayout.addView(fullPlayer, lpFull);
                vpAndroidContent.addView(frameLayout, lpParent);
                fullPlayer.setVisibility(INVISIBLE);
                frameLayout.setVisibility(INVISIBLE);
                resolveFullVideoShow(context, fullPlayer, frameLayout, videoTrack);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return fullPlayer;
    }
}
