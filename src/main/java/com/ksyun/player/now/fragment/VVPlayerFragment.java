/*
 * Plays the video or audio of one room file. The arguments supply the RoomFile and a method
 * string. The file detail request then supplies a location, which is set as the player's source,
 * and playback starts automatically only when the method is "1" and the fragment is visible.
 * Playback stops on pause and whenever the fragment is hidden. Hiding also re-requests the detail
 * so the source is set again, and the player is released on destroy.
 */
package com.ksyun.player.now.fragment;

import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ksyun.player.now.R;
import com.ksyun.player.now.activity.LiveDisplayActivity;
import com.ksyun.player.now.model.BaseServerRes;
import com.ksyun.player.now.model.RoomFile;
import com.ksyun.player.now.model.VVFile;
import com.ksyun.player.now.view.AccountManager;
import com.ksyun.player.now.view.VVRoomApplication;
import com.ksyun.player.now.view.VVideoPlayer;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VVPlayerFragment extends Fragment implements View.OnClickListener {
    public static final String ARG_VVROOM_FILE = "ARG_VVROOM_FILE";
    /**
     * Argument key for the method string that decides whether playback starts automatically.
     */
    public static final String ARG_VVROOM_METHOD = "ARG_VVROOM_METHOD";

    private static final String TAG = "VVPlayerFragment";

    private VVideoPlayer mVideoView;
    private RoomFile roomFile;
    private String intentMethod;

    /**
     * Becomes true once a source location has been given to the player.
     */
    private boolean videoDetailFetched = false;

    private LinearLayout llBreak;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.live_fragment_video_player, null);
        // Views are bound before onViewCreated reads the arguments.
        bindViews(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (null != getArguments()) {
            roomFile = (RoomFile) getArguments().getSerializable(ARG_VVROOM_FILE);
            intentMethod = (String) getArguments().getSerializable(ARG_VVROOM_METHOD);
            // This assumes a RoomFile is always present whenever arguments exist.
            mVideoView.setMediaType(roomFile.isMusic());
        }
        fetchFileDetail();
    }

    private void bindViews(View view) {
        mVideoView = (VVideoPlayer) view.findViewById(R.id.video_view);
        llBreak = (LinearLayout) view.findViewById(R.id.ll_break);
        llBreak.setOnClickListener(this);

        // Any player left from an earlier session is released before the view is configured.
        mVideoView.getCurrentPlayer().release();
        mVideoView.setRotateViewAuto(false);
        mVideoView.getBackButton().setVisibility(View.GONE);
        mVideoView.setNeedShowWifiTip(false);
        // roomFile is assigned only in onViewCreated, so here it is set only if this instance kept
        // one from an earlier view.
        if (roomFile != null){
            mVideoView.setFileId(roomFile.getId());
        }

        //设置全屏按键功能
        mVideoView.getFullscreenButton().setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onClick(View v) {
                resolveFullBtn(mVideoView);
            }
        });
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void resolveFullBtn(final StandardGSYVideoPlayer standardGSYVideoPlayer) {
        // Opens the player in a fullscreen window over the activity.
        standardGSYVideoPlayer.startWindowFullscreen(getActivity(), false, true);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mVideoView != null) {
            // Leaving the foreground stops playback.
            mVideoView.stopPlay();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mVideoView != null) {
            // Releases the player resources when the fragment is destroyed.
            mVideoView.getCurrentPlayer().release();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void fetchFileDetail() {
        // No request is made without a file.
        if (roomFile == null) {
            return;
        }

        VVRoomApplication.getServerAPI().videoCategoryFileDetail(roomFile.getId(), AccountManager.getInstance().getToken()).
                enqueue(new Callback<BaseServerRes<VVFile>>() {
                    @Override

                    public void onResponse(Call<BaseServerRes<VVFile>> call, Response<BaseServerRes<VVFile>> response) {
                        // If the request fails, the reply is unsuccessful or the fragment is gone,
                        // no source is set and the player stays empty.
                        if (response !=null && response.isSuccessful() && response.body() != null && response.body().isSuccess() && isAdded()) {
                            // The returned file's location is the playback source.
                            String url = response.body().getData().getLocation();
                            mVideoView.setUp(url, true, "正在播放中");
                            videoDetailFetched = true;
                            // Playback starts automatically only when the method argument is "1"
                            // and the player is shown.
                            if (String.valueOf(1).equals(intentMethod) && !isHidden()) {
                                mVideoView.clickStartIcon();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseServerRes<VVFile>> call, Throwable t) {
                    }
                });
    }

    public void mVideoViewStopPlay() {
        // The null check covers calls made before the view is bound.
        if (mVideoView != null)
            mVideoView.stopPlay();
    }

    public void mVideoPause() {
        // Pauses playback without stopping it, unlike mVideoViewStopPlay.
        if (mVideoView != null)
            mVideoView.onVideoPause();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() ==  R.id.ll_break) {
            ((LiveDisplayActivity) getActivity()).switchCoursewareFragment(true);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only hiding is handled; showing the fragment again does nothing here.
        if (hidden) {
            if (mVideoView != null) {
                mVideoView.stopPlay();

                // require file detail again
                mVideoView.setMediaType(roomFile.isMusic());
                // The fragment is hidden when this reply arrives, so the source is set but the
                // auto-start condition in onResponse fails.
                fetchFileDetail();
            }
        }
    }
}
