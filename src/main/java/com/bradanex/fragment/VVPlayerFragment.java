/*
 * Plays one room file's video in an embedded player and lets the room drive it. onAttach registers
 * this fragment with the shared Bradanex instance. onViewCreated then reads the file and method
 * arguments, binds and configures the player, applies the control permission and requests the
 * file's details from the server. A successful reply gives the player its source, sets
 * videoDetailFetched and may start playback at once; until then, remote play and stop messages for
 * this file are dropped. Permission changes re-run the touch and action gating, and route messages
 * can take the player out of full screen.
 */
package com.bradanex.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ksyun.player.now.model.BaseServerRes;
import com.ksyun.player.now.model.RoomFile;
import com.ksyun.player.now.model.VVFile;
import com.ksyun.player.now.view.AccountManager;
import com.ksyun.player.now.view.VVRoomApplication;
import com.ksyun.player.now.view.VVideoPlayer;
import com.bradanex.vvroom.IVVListener;
import com.bradanex.vvroom.R;
import com.bradanex.vvroom.Bradanex;
import com.bradanex.vvroom.modles.VVPlayMsg;
import com.bradanex.vvroom.modles.VVRouteMsg;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

import org.webrtc.Logging;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shows the video for one room file and follows the room's play/stop messages and content-control
 * permission through the shared Bradanex instance.
 */
public class VVPlayerFragment extends Fragment implements IVVListener.IVVVideoListener, IVVListener.IVVPermissionListener, IVVListener.IVVRouterListener {
    private static final String TAG = "VVPlayerFragment";
    public static final String ARG_VVROOM_FILE = "ARG_VVROOM_FILE";
    /**
     * Read back as a String; only the value "1" makes the player start on its own once the source
     * is loaded.
     */
    public static final String ARG_VVROOM_METHOD = "ARG_VVROOM_METHOD";
    private RoomFile roomFile;
    private Bradanex bradanex;
    private VVideoPlayer mVideoView;
    private String intentMethod;
    /**
     * Set only in onResponse after setUp and never reset; onRecVideoMessage drops every play or
     * stop until it is true.
     */
    private boolean videoDetailFetched = false;

    @Nullable @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_player, null);
    }

    @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.e(TAG, "onViewCreated: "+"???");
        // Requires an arguments bundle, since a null getArguments() would throw here. A missing
        // file leaves roomFile null, which skips setFileId, the fetch and every remote message.
        roomFile = (RoomFile) getArguments().getSerializable(ARG_VVROOM_FILE);
        intentMethod = (String) getArguments().getSerializable(ARG_VVROOM_METHOD);
        bindViews(view);
        // Runs after bindViews because it does nothing while mVideoView is null, which is the case
        // for the call made in onAttach.
        refreshContentControlPermission();
        fetchFileDetail();
    }



    private void bindViews(View rootView) {
        mVideoView = (VVideoPlayer) rootView.findViewById(R.id.video_view);
        mVideoView.setRotateViewAuto(false);
        mVideoView.getBackButton().setVisibility(View.GONE);
        mVideoView.setNeedShowWifiTip(false);
        if (roomFile != null) {
            mVideoView.setFileId(roomFile.getId());
        }

        mVideoView.getFullscreenButton().setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                resolveFullBtn(mVideoView);
            }
        });
    }

    private void resolveFullBtn(final StandardGSYVideoPlayer standardGSYVideoPlayer) {
        standardGSYVideoPlayer.startWindowFullscreen(getContext(), false, true);
    }

    @Override public void onPause() {
        super.onPause();
        if (mVideoView != null) {
            // Nothing in this class restarts playback on resume; only a fresh remote play message
            // does.
            mVideoView.stopPlay();
        }
    }

    @Override public void onDestroy() {
        super.onDestroy();
        if (mVideoView != null) {
            // Releases whatever getCurrentPlayer returns rather than calling release on mVideoView
            // directly.
            mVideoView.getCurrentPlayer().release();
        }
    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);
        // May be null; then no listener is added and both permission refreshes do nothing.
        bradanex = Bradanex.getInstance();
        if (bradanex != null) {
            bradanex.addBradanexListener(this);
        }
        refreshContentControlPermission();
    }

    /**
     * Clearing bradanex also turns refreshContentControlPermission into a no-op until the next
     * attach.
     */
    @Override public void onDetach() {
        super.onDetach();
        if (bradanex != null) {
            bradanex.removeBradanexListener(this);
            bradanex = null;
        }

    }

    @Override public void OnReqContentControlPermission(String requesterId, String requesterName, boolean permissionGrant) {

    }

    @Override public void OnContentControlPermissionGrant(String authPeerId, String authPeerName, boolean permissionGrant) {
        refreshContentControlPermission();
    }

    public void refreshContentControlPermission() {
        if (bradanex != null && mVideoView != null) {
            // 课程未开始时可以控制，开始后取决于内容控制权限
            boolean canControlDetail = true;
            if (bradanex.isClassStarted()) {
                canControlDetail = bradanex.getMineControlContentPermission();
            }
            // One flag gates both touch and actions. Example: class started and own content
            // permission false gives false for both; class not started gives true.
            mVideoView.setIsTouchWiget(canControlDetail);
            mVideoView.setPermissionVideoActionGrant(canControlDetail);
        }
    }

    /**
     * The player only gets a source after a successful response that arrives while the fragment is
     * still added. Failures and unsuccessful bodies are dropped silently, leaving
     * videoDetailFetched false, so remote play/stop messages keep being ignored.
     */
    private void fetchFileDetail() {
        if (roomFile == null) {
            return;
        }
        // Asynchronous Retrofit call keyed by the file id and the current account token; its
        // callbacks arrive after onViewCreated has returned.
        VVRoomApplication.getServerAPI().videoCategoryFileDetail(roomFile.getId(), AccountManager.getInstance().getToken())
                .enqueue(new Callback<BaseServerRes<VVFile>>() {
                    @Override public void onResponse(Call<BaseServerRes<VVFile>> call, Response<BaseServerRes<VVFile>> response) {
                        // isAdded stops a late reply from touching the player after the fragment
                        // has been removed.
                        if (response.isSuccessful() && isAdded()) {
                            if (response.body() != null && response.body().isSuccess()) {
                                String resource = response.body().getData().getLocation();
                                mVideoView.setUp(resource, true, "");
                                videoDetailFetched = true;
                                Log.e(TAG, "onResponse: " + intentMethod);
                                // A null or any other intentMethod leaves the player loaded but
                                // stopped, waiting for a remote play.
                                if (String.valueOf(1).equals(intentMethod)) {
                                    mVideoView.startPlay();
                                }

                            }
                        }

                    }

                    @Override public void onFailure(Call<BaseServerRes<VVFile>> call, Throwable t) {

                    }
                });
    }

    @Override public void onRecVideoMessage(@NonNull VVPlayMsg vvPlayMsg) {
        // Messages for another file, or for a file with no id, are logged and ignored.
        if (roomFile == null || roomFile.getId() == null || !roomFile.getId().equals(vvPlayMsg.getId())) {
            Logging.w(TAG, "invalidate vvPlayMsg");
            return;
        }
        Log.e(TAG, "onRecVideoMessage: " + vvPlayMsg.getMethod() + "play" + vvPlayMsg.isPlay() + "stop" + vvPlayMsg.isStop());
        // Messages that arrive while the fetch is pending are discarded, not queued.
        if (videoDetailFetched == false) {
            return;
        }
        // Play is checked first, so a message flagged both play and stop starts playback.
        if (vvPlayMsg.isPlay()) {
            mVideoView.startPlayer(vvPlayMsg, vvPlayMsg.getMethod());

        } else if (vvPlayMsg.isStop()) {
            mVideoView.stopPlay();
        }
    }

    @Override public void onRecRouteMessage(@NonNull VVRouteMsg vvRouteMsg) {
        //收到路由变化时 退出全屏状态
        if (!vvRouteMsg.isVideoRoute()||!vvRouteMsg.isMusicRoute()){
            mVideoView.exitFullScreen();
        }
    }
}
