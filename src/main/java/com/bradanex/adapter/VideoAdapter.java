/*
 * Feeds a list of video tiles, one per class participant, from Bradanex class and media events.
 * Participant events edit slideVideoRenderPeers, with the local user placed first on class start
 * and remote students, tutors and teachers appended, then rebind the whole list. Each
 * ViewRenderHolder binds a list entry or nothing. On attach it registers for transport stats,
 * resumes a remote peer's video and attaches its track. On detach it unregisters, pauses that
 * video again unless the peer is shown in the content view, and disposes the renderer.
 */
package com.bradanex.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ksyun.player.now.model.VVAuthResponse;
import com.ksyun.player.now.view.AccountManager;
import com.ksyun.player.now.view.VVRoomApplication;
import com.bradanex.view.PeerView;
import com.bradanex.vvroom.IVVListener;
import com.bradanex.vvroom.R;
import com.bradanex.vvroom.Bradanex;
import com.bradanex.vvroom.modles.VVPeers;
import com.bradanex.vvroom.modles.VVTransportInfo;
import com.bradanex.vvroom.modles.VVUser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.webrtc.Logging;
import org.webrtc.VideoTrack;

/**
 * Tiles of participant video, each half the parent width. The adapter registers itself as a
 * listener in the constructor, and dispose unregisters it and drops the Bradanex reference.
 */
public class VideoAdapter extends RecyclerView.Adapter implements
        IVVListener.IVVMediaListener, IVVListener.IVVClassListener {

    private final String TAG = VideoAdapter.class.getSimpleName();
    private boolean localVideoEnable = true;
    /**
     * Ordered participants backing the tiles; positions past its end bind as empty tiles.
     */
    private List<VVUser> slideVideoRenderPeers = new ArrayList<>();
    private Bradanex bradanex;
    /**
     * Zero until setParentWidth is called, which keeps getItemCount at zero so no tile is created
     * with zero width.
     */
    private int parentWidth;
    /**
     * Read when a tile attaches, to mirror the local user's video.
     */
    private boolean frontCamera;

    public VideoAdapter(Bradanex bradanex) {
        this.bradanex = bradanex;
        this.bradanex.addBradanexListener(this);
        parentWidth = 0;
    }

    public void setFrontCamera(boolean frontCamera) {
        this.frontCamera = frontCamera;
        notifyDataSetChanged();
    }

    public void setParentWidth(int parentWidth) {
        this.parentWidth = parentWidth;
        notifyDataSetChanged();
    }

    public void setLocalVideoEnable(boolean localVideoEnable) {
        this.localVideoEnable = localVideoEnable;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_other_video, parent, false);

        // Two tiles fill the parent: a 1080 px parent gives 540 px tiles.
        int width = parentWidth / 2;
        inflate.getLayoutParams().width = width;
        return new ViewRenderHolder(inflate);
    }

    public void dispose() {
        // After this bradanex is null, so holders must no longer be created, attached or detached.
        this.bradanex.removeBradanexListener(this);
        this.bradanex = null;
    }

    @Override
    public void onClassStart(VVPeers peers, long startTime) {
        boolean updated = false;
        VVAuthResponse localUser = AccountManager.getInstance().getCurrentUser();
        // The local user goes in front only once; a repeated class start leaves it where it is.
        if (!slideVideoRenderPeers.contains(localUser)) {
            slideVideoRenderPeers.add(0, localUser);
            updated = true;
        }

        for (VVUser user : peers.getPeers()) {
            // Only students, tutors and teachers get a tile; a peer already listed is removed and
            // appended again, so it moves to the end instead of appearing twice.
            if (user.isStudent() || user.isTutor() || user.isTeacher()) {
                if (slideVideoRenderPeers.contains(user)) {
                    Logging.d(TAG, "==onClassStart remote duplicated");
                    slideVideoRenderPeers.remove(user);
                }
                Logging.d(TAG, "==onClassStart add: " + user.getDisplayName());
                slideVideoRenderPeers.add(user);
                updated = true;
            }
        }

        // True when the local user was added or any peer passed the role filter.
        if (updated) {
            notifyDataSetChanged();
        }
        Logging.d(TAG, "==onClassStart " + slideVideoRenderPeers.size());
    }

    @Override
    public void onClassOver() {
        if (!slideVideoRenderPeers.isEmpty()) {
            slideVideoRenderPeers.clear();
            notifyDataSetChanged();
        }
    }


    @Override
    public void onAddLocalVideoTrack(VideoTrack videoTrack) {

    }

    @Override
    public void onNewMediaPeer(VVUser peer) {
        // Same role filter as onClassStart; a repeated peer moves to the end of the list.
        if (peer.isStudent() || peer.isTutor() || peer.isTeacher()) {
            if (slideVideoRenderPeers.contains(peer)) {
                Logging.d(TAG, "==onNewMediaPeer remote duplicated");
                slideVideoRenderPeers.remove(peer);
            }
            Logging.d(TAG, "==onClassStart add: " + peer.getDisplayName());
            slideVideoRenderPeers.add(peer);
            notifyDataSetChanged();
        }

        Logging.d(TAG, "==onNewMediaPeer " + slideVideoRenderPeers.size());
    }

    @Override
    public void onMediaPeerClose(String peerId) {
        boolean updated = false;
        Iterator<VVUser> iterator = slideVideoRenderPeers.iterator();
        while (iterator.hasNext()) {
            VVUser peerShareModel = iterator.next();
            if (peerId.equals(peerShareModel.getPeerId())) {
                updated = true;
                // Removing through the list while iterating works here only because the loop
                // breaks at once, so at most one entry is removed.
                slideVideoRenderPeers.remove(peerShareModel);
                break;
            }
        }

        if (updated) {
            notifyDataSetChanged();
        }
    }

    @Override
    public void onAddRemoteVideoTrack(VideoTrack mediaTrack, VVUser peer) {
        // Rebinds only when the peer already has a tile.
        if (slideVideoRenderPeers.contains(peer)) {
            notifyDataSetChanged();
        }
    }

    @Override
    public void onAddRemoteScreenShareTrack(VideoTrack videoTrack, VVUser peer) {

    }

    @Override
    public void onCreateSessionFail(String error) {
    }

    @Override
    public void onRemoteVideoClose(String peerId) {
        // Probe user carrying only the peer id; whether contains finds a tile depends on
        // VVUser.equals matching such a probe.
        VVUser user = new VVUser();
        user.setPeerId(peerId);
        if (slideVideoRenderPeers.contains(user)) {
            notifyDataSetChanged();
        }
    }

    @Override
    public void onRemoteAudioPaused(String peerId) {

    }

    @Override
    public void onRemoteAudioResume(String peerId) {

    }

    @Override
    public void onRemoteScreenShareClose(String peerId) {
    }

    @Override
    public void onReceiveAudioSilent(boolean silent) {

    }

    @Override
    public void onReceiveVideoSilent(boolean silent) {

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ViewRenderHolder viewRenderHolder = (ViewRenderHolder) holder;
        viewRenderHolder.bindView(position);
    }

    @Override
    public int getItemCount() {
        // No tiles until a width is known; after that there are always at least two, so 1
        // participant gives 2 items with one empty, and 5 participants give 5.
        if(parentWidth == 0) {
            return 0;
        } else {
            int size = slideVideoRenderPeers.size();
            if(size < 2){
                return 2;
            } else {
                return size;
            }
        }
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        ViewRenderHolder viewRenderHolder = (ViewRenderHolder) holder;
        viewRenderHolder.onViewAttachedToWindow();
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        // The holder unregisters and disposes its renderer before the base class handles the
        // detach.
        ViewRenderHolder viewRenderHolder = (ViewRenderHolder) holder;
        viewRenderHolder.onViewDetachedFromWindow();
        super.onViewDetachedFromWindow(holder);
    }

    /**
     * Linear search by equals; returns -1 when the user has no tile.
     */
    public int getUserIndex(VVUser localUser) {
        for(int i = 0; i < slideVideoRenderPeers.size(); i++) {
            if(localUser.equals(slideVideoRenderPeers.get(i))) {
                return i;
            }
        }

        return -1;
    }

    /**
     * One tile; it listens for transport stats only while attached to the window.
     */
    private class ViewRenderHolder extends RecyclerView.ViewHolder implements IVVListener.IVVStatsListener {
        private final boolean IS_DEBUG = true;
        private PeerView peerView;
        private View vTogRemoteAudio;
        private View vTogRemoteVideo;
        private VVUser vvUser;
        private int position;
        /**
         * Set when attach resumes a remote peer's video, so detach pauses it only after such a
         * resume, and only once.
         */
        private boolean manualResumeVideo = true;

        public ViewRenderHolder(@NonNull View itemView) {
            super(itemView);
            peerView = itemView.findViewById(R.id.peer_view_student);
            // The renderer uses the EGL context from bradanex, so holders can only be built before
            // dispose.
            peerView.init(bradanex.getEglBaseContext());
            vTogRemoteAudio = peerView.findViewById(R.id.toggle_audio);
            vTogRemoteAudio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (vvUser != null) {
                        // Both toggles pass false, the same value attach uses to resume a remote
                        // peer.
                        bradanex.pauseRemotePeerAudio(vvUser.getPeerId(), false);
                    }
                }
            });

            vTogRemoteVideo = peerView.findViewById(R.id.toggle_video);
            vTogRemoteVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (vvUser != null) {
                        bradanex.pauseRemotePeerVideo(vvUser.getPeerId(), false);
                    }
                }
            });
        }

        public void bindView(int position) {
            this.position = position;
            // Positions past the list, such as the filler tile for a single participant, get a
            // null user.
            this.vvUser = position < slideVideoRenderPeers.size() ? slideVideoRenderPeers.get(position) : null;
            peerView.setPeerInfo(vvUser);
            Logging.d(TAG, "bindview, position: " + position);
        }

        public void onViewAttachedToWindow() {
            bradanex.addBradanexListener(this);
            Logging.d(TAG, "onViewAttachedToWindow, position: " + position);
            if (vvUser != null) {
                // The local user's tile is mirrored per frontCamera and hides the remote audio and
                // video toggles.
                if (vvUser.getPeerId().equals(AccountManager.getInstance().getPeerId())) {
                    peerView.setMirror(frontCamera);
                    vTogRemoteAudio.setVisibility(View.GONE);
                    vTogRemoteVideo.setVisibility(View.GONE);
                } else {
                    // A remote tile coming into view calls the pause method with false and marks
                    // itself so detach can pause that video again.
                    bradanex.pauseRemotePeerVideo(vvUser.getPeerId(), false);
                    manualResumeVideo = true;

                }
                VideoTrack videoTrack = bradanex.getVideoTrack(vvUser.getPeerId());
                if (videoTrack != null) {
                    peerView.setMediaTrackInfo(videoTrack);
                } else {
                    peerView.onVideoClose();
                }
            } else {
                peerView.onPeerClosed();
                vTogRemoteAudio.setVisibility(View.GONE);
                vTogRemoteVideo.setVisibility(View.GONE);
            }
        }

        public void onViewDetachedFromWindow() {
            bradanex.removeBradanexListener(this);
            Logging.d(TAG, "onViewDetachedFromWindow, position: " +position);
            if(vvUser != null) {
                Logging.d(TAG, "onViewDetachedFromWindow, remove video render: " +position);
                if(manualResumeVideo) {
                    // A peer shown in the content view keeps its video flowing even when its tile
                    // leaves the window.
                    if (!vvUser.getPeerId().equals(VVRoomApplication.getPeerIdInContentView())) {
                        bradanex.pauseRemotePeerVideo(vvUser.getPeerId(), true);
                    }
                    manualResumeVideo = false;
                }
            }
            peerView.dispose();
        }

        @Override
        public void onRecTransportStats(ArrayList<VVTransportInfo> arrayList) {
            for (VVTransportInfo item : arrayList) {
                // Only entries whose id is non-empty and matches the bound peer are forwarded, so
                // empty filler tiles ignore all stats.
                if (!TextUtils.isEmpty(item.getPeerId())
                        && vvUser != null
                        && item.getPeerId().equals(vvUser.getPeerId())) {
                    peerView.onRecTransportStats(item);
                }
            }
        }

    }
}
