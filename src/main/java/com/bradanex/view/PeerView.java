package com.bradanex.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bradanex.utils.Events;
import com.bradanex.vvroom.R;
import com.bradanex.vvroom.modles.VVTransportInfo;
import com.bradanex.vvroom.modles.VVUser;
import com.github.guanpy.library.EventBus;
import com.ksyun.player.now.view.AccountManager;
import com.ksyun.player.now.view.VVRoomApplication;

import java.util.Locale;

import org.webrtc.EglBase;
import org.webrtc.Logging;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoTrack;

/**
 * One peer's tile: its video, name and traffic stats, and the buttons that resume its remote
 * audio and video. While the peer is the one shown in the content area its video is hidden here,
 * unless this view is the content view itself.
 */
public class PeerView extends FrameLayout {
    private static final String TAG = PeerView.class.getSimpleName();

    private SurfaceViewRenderer svrPeer;
    private View vEmpty;
    private TextView tvName;
    private TextView tvStats;
    private View vToggleAudio;
    private View vToggleVideo;

    private EglBase.Context glEglBaseContext;
    private boolean surfaceViewInited = false;
    private VVUser vvUser;
    private VideoTrack videoTrack;
    private VideoRenderer videoRenderer;
    private boolean mirror;
    private boolean showInContentView;

    private final EventBus.OnEventListener eventListener = new EventBus.OnEventListener() {
        @Override
        public void onEvent(String event) {
            if (Events.PEER_IN_CONTENT_VIEW.equals(event)) {
                refreshVideoVisibility();
            }
        }
    };

    public PeerView(@NonNull Context context) {
        super(context);
        init();
    }

    public PeerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PeerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public PeerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    protected int getLayoutId() {
        return R.layout.view_peer;
    }

    private void init() {
        inflate(getContext(), getLayoutId(), this);
        svrPeer = findViewById(R.id.peer_view_video);
        vEmpty = findViewById(R.id.peer_view_empty);
        tvName = findViewById(R.id.peer_view_name);
        tvStats = findViewById(R.id.peer_view_stats);
        vToggleAudio = findViewById(R.id.toggle_audio);
        vToggleVideo = findViewById(R.id.toggle_video);
        setPeerInfo(null);
        refreshVideoVisibility();
    }

    /**
     * The rendering context the video is shown with; set before setMediaTrackInfo.
     */
    public void init(EglBase.Context glEglBaseContext) {
        this.glEglBaseContext = glEglBaseContext;
    }

    /**
     * null makes this an empty slot. The resume buttons are offered for a remote peer only.
     */
    public void setPeerInfo(VVUser vvUser) {
        this.vvUser = vvUser;
        tvName.setText(vvUser == null || vvUser.getDisplayName() == null ? "" : vvUser.getDisplayName());
        tvStats.setText("");
        boolean remote = vvUser != null && !showInContentView
                && !TextUtils.equals(vvUser.getPeerId(), AccountManager.getInstance().getPeerId());
        vToggleAudio.setVisibility(remote ? View.VISIBLE : View.GONE);
        vToggleVideo.setVisibility(remote ? View.VISIBLE : View.GONE);
        refreshVideoVisibility();
    }

    /**
     * Shows the track here; null is the same as onVideoClose(). Setting the shown track again does
     * nothing.
     */
    public void setMediaTrackInfo(VideoTrack videoTrack) {
        Logging.d(TAG, "setMediaTrackInfo " + (videoTrack == null ? "empty" : "has track"));
        if (videoTrack == null) {
            onVideoClose();
            return;
        }
        if (this.videoTrack == videoTrack) {
            return;
        }
        removeVideoTrack();
        this.videoTrack = videoTrack;
        initSurfaceView();
        videoRenderer = new VideoRenderer(svrPeer);
        this.videoTrack.addRenderer(videoRenderer);
        refreshVideoVisibility();
    }

    public void onVideoClose() {
        Logging.d(TAG, "onVideoClose");
        removeVideoTrack();
        refreshVideoVisibility();
    }

    public void onPeerClosed() {
        removeVideoTrack();
        tvStats.setText("");
        refreshVideoVisibility();
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
        if (surfaceViewInited) {
            svrPeer.setMirror(mirror);
        }
    }

    /**
     * Detaches the track and releases the surface; the next setMediaTrackInfo sets it up again.
     */
    public void dispose() {
        removeVideoTrack();
        svrPeer.release();
        surfaceViewInited = false;
        refreshVideoVisibility();
    }

    /**
     * True for the view of the content area, which shows its peer's video in any case.
     */
    public void setShowInContentView(boolean showInContentView) {
        this.showInContentView = showInContentView;
        setPeerInfo(vvUser);
    }

    public void onRecTransportStats(VVTransportInfo transportInfo) {
        tvStats.setText(String.format(Locale.US, "↑%d %.1fKB ↓%d %.1fKB",
                transportInfo.getMessagesSent(), transportInfo.getBytesSent() / 1024f,
                transportInfo.getMessagesReceived(), transportInfo.getBytesReceived() / 1024f));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBus.register(eventListener);
        refreshVideoVisibility();
    }

    @Override
    protected void onDetachedFromWindow() {
        EventBus.unregister(eventListener);
        super.onDetachedFromWindow();
    }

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

    private void initSurfaceView() {
        if (surfaceViewInited) {
            return;
        }
        surfaceViewInited = true;
        svrPeer.init(glEglBaseContext, null);
        svrPeer.setZOrderMediaOverlay(true);
        svrPeer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT, RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        svrPeer.setMirror(mirror);
    }

    /**
     * The video shows while there is a track and the peer is not the one in the content area (or
     * this is the content view); otherwise the empty placeholder shows.
     */
    private void refreshVideoVisibility() {
        boolean inContentElsewhere = !showInContentView && vvUser != null && vvUser.getPeerId() != null
                && vvUser.getPeerId().equals(VVRoomApplication.getPeerIdInContentView());
        boolean showVideo = videoTrack != null && !inContentElsewhere;
        svrPeer.setVisibility(showVideo ? View.VISIBLE : View.GONE);
        vEmpty.setVisibility(showVideo ? View.GONE : View.VISIBLE);
    }
}
