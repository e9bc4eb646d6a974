/*
 * Shows one remote peer's screen share and tears it down when that peer, its share or the class
 * ends. After the view is created, a 500 ms delayed task binds any share that is already running;
 * otherwise binding waits for onAddRemoteScreenShareTrack. Binding records the sharer's peerId,
 * calls pauseRemoteScreenShareVideo with false, initialises the view with the shared EGL context
 * and hands it the track looked up by that id. Close callbacks compare against the recorded
 * peerId, and route messages reset the whiteboard pen and drop any pinned full-screen layout. Most
 * other listener callbacks are empty.
 */
package com.bradanex.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.guanpy.wblib.utils.OperationUtils;
import com.bradanex.view.ScreenShareView;
import com.bradanex.vvroom.IVVListener;
import com.bradanex.vvroom.R;
import com.bradanex.vvroom.Bradanex;
import com.bradanex.vvroom.modles.VVPeers;
import com.bradanex.vvroom.modles.VVRouteMsg;
import com.bradanex.vvroom.modles.VVUser;

import org.webrtc.Logging;
import org.webrtc.VideoTrack;

public class VVScreenShareFragment extends Fragment implements IVVListener.IVVClassListener, IVVListener.IVVMediaListener, IVVListener.IVVRouterListener {

    private static final String TAG = "VVScreenShareFragment";
    private Bradanex bradanex;
    private ScreenShareView screenShareView;
    /**
     * Id of the last bound sharer. It stays null until the first bind, is replaced on each new
     * share and is never cleared, so close callbacks are ignored before any bind.
     */
    private String peerId;


    @Nullable @Override public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_screen_share, null);
    }



    @Override public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        screenShareView = (ScreenShareView) view.findViewById(R.id.screen_share_view);
        // Picks up a share that was already running when the view was created. If no sharer is
        // known after 500 ms, nothing happens and the fragment waits for
        // onAddRemoteScreenShareTrack. bradanex is checked when the task runs because the fragment
        // may have detached during the delay.
        screenShareView.postDelayed(new Runnable() {
            @Override public void run() {
                if (bradanex != null) {
                    // An empty id means no share is running yet.
                    if (TextUtils.isEmpty(bradanex.getScreenSharePeerId())) {
                        return;
                    }
                    Logging.d(TAG, "refreshPeerInfoAndTrackInfo, when init ");
                    refreshPeerInfoAndTrackInfo(bradanex.getScreenSharePeerId());
                }
            }
        }, 500);

    }

    private void refreshPeerInfoAndTrackInfo(@Nullable String peerId) {
        // Calls made before onAttach, after onDetach or before the view exists are dropped.
        if (bradanex == null || screenShareView == null) {
            return;
        }
        if (TextUtils.isEmpty(peerId)) {
            return;
        }
        Logging.d(TAG, "refreshPeerInfoAndTrackInfo, peerId: " + peerId);

        // Stored before the view is set up so later close callbacks can match this peer.
        this.peerId = peerId;

        bradanex.pauseRemoteScreenShareVideo(peerId, false);
        // Called on every bind, so the delayed check and a later track callback for the same share
        // both initialise the view.
        screenShareView.init(bradanex.getEglBaseContext());
        // The track comes from bradanex by peer id, not from the callback argument.
        screenShareView.setMediaTrackInfo(bradanex.getScreenShareTrack(peerId));
    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);
        bradanex = Bradanex.getInstance();
        if (bradanex != null) {
            // A null instance leaves the fragment without callbacks and makes the delayed bind a
            // no-op.
            bradanex.addBradanexListener(this);
        }
    }

    @Override public void onDetach() {
        super.onDetach();
        if (bradanex != null) {
            bradanex.removeBradanexListener(this);
            bradanex = null;
        }
    }

    @Override public void onClassOver() {
        Logging.d(TAG, "class over");
        // Closes the view whatever peer is bound, unlike the per-peer close callbacks.
        screenShareView.onPeerClosed();
    }

    @Override public void onClassStart(@Nullable VVPeers vvPeers, long coursePeriodStartAt) {

    }

    @Override public void onNewMediaPeer(@NonNull VVUser vvUser) {

    }

    @Override public void onMediaPeerClose(String closedPeerId) {

        // Only the bound sharer's departure closes the view; other peers leaving are ignored.
        if (!TextUtils.isEmpty(peerId) && peerId.equals(closedPeerId)) {
            screenShareView.onPeerClosed();
        }
    }

    @Override public void onAddLocalVideoTrack(@Nullable VideoTrack localVideoTrack) {

    }

    @Override public void onReceiveVideoSilent(boolean isSilent) {

    }

    @Override public void onReceiveAudioSilent(boolean isSilent) {

    }

    @Override public void onRemoteVideoClose(@NonNull String peerId) {

    }

    @Override public void onAddRemoteVideoTrack(@Nullable VideoTrack remoteVideoTrack, @NonNull VVUser vvUser) {

    }

    @Override public void onAddRemoteScreenShareTrack(@Nullable VideoTrack remoteVideoTrack, @NonNull VVUser vvUser) {
        Logging.d(TAG, "refreshPeerInfoAndTrackInfo, when get call back ");
        // A second share replaces the bound peerId, so closes of the earlier sharer no longer
        // match.
        refreshPeerInfoAndTrackInfo(vvUser.getPeerId());
    }

    @Override public void onRemoteScreenShareClose(@NonNull String closedPeerId) {
        if (!TextUtils.isEmpty(peerId) && peerId.equals(closedPeerId)) {
            screenShareView.onPeerClosed();
        }
    }

    @Override public void onRemoteAudioPaused(@NonNull String peerId) {

    }

    @Override public void onRemoteAudioResume(@NonNull String peerId) {

    }

    @Override public void onCreateSessionFail(String errorInfo) {

    }

    /**
     * The view is disposed here, while the Bradanex listener stays registered until onDetach.
     */
    @Override public void onDestroyView() {
        super.onDestroyView();
        screenShareView.dispose();
    }

    @Override public void onRecRouteMessage(@NonNull VVRouteMsg vvRouteMsg) {
        //切换路由时重置画板的绘制类型
        OperationUtils.getInstance().mCurrentDrawType = OperationUtils.DRAW_PEN;
        // All listed routes do the same thing, so the order only decides which branch runs, and a
        // route matching none of them keeps the current layout.
        if (vvRouteMsg.isRoomRoute()) {
            // 课中页面
            //收到主持人的路由通知后 页面pin变无效
            screenShareView.clearFullscreenLayout();
        } else if (vvRouteMsg.isCanvasRoute()) {
            // 画板
            //收到主持人的路由通知后 页面pin变无效
            screenShareView.clearFullscreenLayout();
        } else if (vvRouteMsg.isPPTRoute() || vvRouteMsg.isImageRoute()) {
            // PPT 图片
            //收到主持人的路由通知后 页面pin变无效
            screenShareView.clearFullscreenLayout();
        } else if (vvRouteMsg.isHTMLPPTRoute()) {
            // HTML PPT
            //收到主持人的路由通知后 页面pin变无效
            screenShareView.clearFullscreenLayout();
        } else if (vvRouteMsg.isVideoRoute()) {
            // 视频
            //收到主持人的路由通知后 页面pin变无效
            screenShareView.clearFullscreenLayout();
        } else if (vvRouteMsg.isScreenShare()) {
            // 屏幕共享
            //收到主持人的路由通知后 页面pin变无效
            screenShareView.clearFullscreenLayout();
        } else if (vvRouteMsg.isContentPeer()) {
            // 切换至授权
            //收到主持人的路由通知后 页面pin变无效
            screenShareView.clearFullscreenLayout();
        }
    }
}
