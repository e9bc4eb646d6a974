/*
 * Feeds a RecyclerView with one video tile per room member whose video track is known, with the
 * local user inserted at index 0. Room callbacks, registered in the constructor, rewrite
 * slideVideoRenderPeers and then call notifyDataSetChanged so the tiles rebind.
 * videoRenderPeerList separately collects the peers reported by membership callbacks, only to fill
 * in missing display names. Each holder listens for transport stats while attached, shows or
 * closes its track on attach, and pauses remote video on detach. No item appears until
 * setParentWidth gives a nonzero width, and dispose ends the adapter's use.
 */
package com.bradanex.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ksyun.player.now.model.VVAuthResponse;
import com.ksyun.player.now.view.AccountManager;
import com.ksyun.player.now.view.VVRoomApplication;
import com.bradanex.utils.HashCodeUtil;
import com.bradanex.view.PeerView;
import com.bradanex.vvroom.IVVListener;
import com.bradanex.vvroom.R;
import com.bradanex.vvroom.Bradanex;
import com.bradanex.vvroom.modles.VVPeers;
import com.bradanex.vvroom.modles.VVTransportInfo;
import com.bradanex.vvroom.modles.VVUser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.webrtc.Logging;
import org.webrtc.VideoTrack;

/**
 * Acts as its own media, class and members listener, so each room event updates the tile list
 * directly on this object.
 */
public class VideoRenderAdapter extends RecyclerView.Adapter implements IVVListener.IVVMediaListener, IVVListener.IVVClassListener, IVVListener.IVVMembersListener {
    private final String TAG = VideoRenderAdapter.class.getSimpleName();

    private Bradanex bradanex;
    /**
     * Boxed flag copied into the local user's entry, where it feeds the stable id, and read when
     * the local tile attaches.
     */
    private Boolean localVideoEnable = false;
    /**
     * Read only when the local tile attaches, to mirror its preview.
     */
    private boolean frontCamera;
    /**
     * Zero hides every item; otherwise each tile is half this width.
     */
    private int parentWidth;
    /**
     * Accumulates peers from onCurrentPeers and onNewPeer, and drops them in onRemovePeer; it is
     * never cleared here.
     */
    private List<VVUser> videoRenderPeerList = new ArrayList<>();
    /**
     * Adapter position equals index in this list; positions past its end are empty filler tiles.
     */
    private List<VVUserWithTrack> slideVideoRenderPeers = new ArrayList<>();

    public VideoRenderAdapter(Bradanex bradanex) {
        this.bradanex = bradanex;
        this.bradanex.addBradanexListener(this);
        parentWidth = 0;
        // RecyclerView accepts this only before an observer is registered, so it stays in the
        // constructor; ids come from getItemId.
        setHasStableIds(true);
    }

    public void setFrontCamera(boolean frontCamera) {
        this.frontCamera = frontCamera;
        // Rebinding makes attached tiles pick up the new mirror setting when they next attach.
        notifyDataSetChanged();
    }

    public void setParentWidth(int parentWidth) {
        this.parentWidth = parentWidth;
        // The width is read by onCreateViewHolder and getItemCount, so a change from zero makes
        // items appear.
        notifyDataSetChanged();
    }

    /**
     * Replaces slot 0 with a fresh entry carrying the new flag, but only when the list already
     * contains the current user; since the flag is hashed into the entry's id, the tile gets a new
     * stable id.
     */
    public void setLocalVideoEnable(boolean localVideoEnable) {
        this.localVideoEnable = localVideoEnable;
        VVAuthResponse currentUser = AccountManager.getInstance().getCurrentUser();

        VVUserWithTrack vvUserWithTrack = new VVUserWithTrack(currentUser);
        vvUserWithTrack.localVideoEnable = localVideoEnable;
        if (slideVideoRenderPeers.contains(currentUser)) {
            slideVideoRenderPeers.set(0, vvUserWithTrack);
        }
        notifyDataSetChanged();
    }

    /**
     * Inserts the local user with the given track at index 0, or replaces slot 0 if the user is
     * already listed.
     */
    public void setLocalVideoEnable(VideoTrack videoTrack) {
        this.localVideoEnable = localVideoEnable; //not change to latest parameter localVideoEnable
        VVAuthResponse currentUser = AccountManager.getInstance().getCurrentUser();

        VVUserWithTrack vvUserWithTrack = new VVUserWithTrack(currentUser);
        // The entry takes the field's value from before this call; the field becomes true only
        // afterwards.
        vvUserWithTrack.localVideoEnable = this.localVideoEnable;
        vvUserWithTrack.setVideoTrack(videoTrack);
        // With no parameter of that name, this sets the field, so later tile attaches render the
        // local track.
        localVideoEnable = true;
        if (slideVideoRenderPeers.contains(currentUser)) {
            slideVideoRenderPeers.set(0, vvUserWithTrack);
        } else {
            // Adding at the front keeps the local tile ahead of any remote tiles already present.
            slideVideoRenderPeers.add(0, vvUserWithTrack);
        }
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Filler positions have no entry; for example, with one entry and two slots, position 1
        // gets id 1.
        VVUserWithTrack vvUser = position < slideVideoRenderPeers.size() ? slideVideoRenderPeers.get(position) : null;
        // Real entries hash user, track and local flag, so a new track or flag gives the tile a
        // new id.
        return vvUser != null ? vvUser.hashCodeWithTrack() : position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
        View view = mInflater.inflate(R.layout.item_other_video, parent, false);
        // two renderers share the parent width
        int chlidWidth = parentWidth / 2;
        // Integer division: a parent width of 1081 gives 540 per tile. This relies on inflate with
        // a parent supplying layout params.
        view.getLayoutParams().width = chlidWidth;
        return new ViewRenderHolder(view);
    }

    /**
     * After this call bradanex is null. Holder attach and detach, and track lookups, dereference
     * it, so the adapter must no longer be bound.
     */
    public void dispose() {
        bradanex.removeBradanexListener(this);
        bradanex = null;
    }

    @Override
    public void onNewMediaPeer(VVUser mediaPeer) {
    }

    @Override
    public void onClassStart(VVPeers vvPeers, long classBeginDate) {
        slideVideoRenderPeers.clear();
        VVAuthResponse currentUser = AccountManager.getInstance().getCurrentUser();
        if (!slideVideoRenderPeers.contains(currentUser)) {
            VVUserWithTrack vvUserWithTrack = new VVUserWithTrack(currentUser);
            vvUserWithTrack.localVideoEnable = localVideoEnable;
            slideVideoRenderPeers.add(0, vvUserWithTrack);
        }
        for (VVUser vvUser : vvPeers.getPeers()) {
            if (vvUser.isTeacher() || vvUser.isStudent() || vvUser.isTutor()) {
                // Drops an earlier entry equal to this peer so it gets at most one tile.
                if (slideVideoRenderPeers.contains(vvUser)) {
                    Logging.d(TAG, "==onClassStart remote duplicated");
                    slideVideoRenderPeers.remove(vvUser);
                }
                Logging.d(TAG, "==onClassStart add: " + vvUser.getDisplayName());
                {
                    VVUserWithTrack vvUserWithTrack = new VVUserWithTrack(vvUser);
                    if (bradanex.getVideoTrack(vvUser.getPeerId()) != null) {
                        vvUserWithTrack.setVideoTrack(bradanex.getVideoTrack(vvUser.getPeerId()));
                        slideVideoRenderPeers.add(vvUserWithTrack);
                    }
                }
            }
        }
        notifyDataSetChanged();
        Logging.d(TAG, "==onClassStart " + slideVideoRenderPeers.size());
    }

    @Override
    public void onClassOver() {
        // Notifies only when something was removed; afterwards getItemCount still shows two empty
        // slots while the width is nonzero.
        if (!slideVideoRenderPeers.isEmpty()) {
            slideVideoRenderPeers.clear();
            notifyDataSetChanged();
        }
    }

    @Override
    public void onAddLocalVideoTrack(VideoTrack videoTrack) {
    }

    @Override
    public void onMediaPeerClose(String peerId) {
        VVUser vvUser_to_remove = null;
        boolean hit = false;
        for (VVUser vvUser : slideVideoRenderPeers) {
            if (peerId.equals(vvUser.getPeerId())) {
                hit = true;
                vvUser_to_remove = vvUser;
                break;
            }
        }
        if (hit) {
            slideVideoRenderPeers.remove(vvUser_to_remove);
            notifyDataSetChanged();
        }
    }

    @Override
    public void onAddRemoteVideoTrack(VideoTrack videoTrack, VVUser vvUser) {
        if (slideVideoRenderPeers.contains(vvUser)) {
            // Removing any earlier entry first keeps a single tile for the peer when its track is
            // replaced.
            slideVideoRenderPeers.remove(vvUser);
        }
        if (TextUtils.isEmpty(vvUser.getDisplayName())) {
            boolean hit = false;
            VVUser vvUser_temp = null;
            for (VVUser vvUser_in_list : videoRenderPeerList) {
                if (vvUser.getPeerId().equals(vvUser_in_list.getPeerId())) {
                    hit = true;
                    vvUser_temp = vvUser_in_list;
                    break;
                }
            }
            if (hit) {
                vvUser.setDisplayName(vvUser_temp.getDisplayName());
            }
        }
        VVUserWithTrack vvUserWithTrack = new VVUserWithTrack(vvUser);
        vvUserWithTrack.setVideoTrack(videoTrack);
        slideVideoRenderPeers.add(vvUserWithTrack);
        notifyDataSetChanged();
    }

    @Override
    public void onRemoteVideoClose(String peerId) {
        VVUser vvUser_to_remove = null;
        boolean hit = false;
        for (VVUser vvUser : slideVideoRenderPeers) {
            if (peerId.equals(vvUser.getPeerId())) {
                hit = true;
                vvUser_to_remove = vvUser;
                break;
            }
        }
        if (hit) {
            slideVideoRenderPeers.remove(vvUser_to_remove);
            notifyDataSetChanged();
        }
    }

    /**
     * Binding only records the user; the track is attached later in onViewAttachedToWindow.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((VideoRenderAdapter.ViewRenderHolder) holder).bindView(position);
    }

    @Override
    public int getItemCount() {
        if (parentWidth == 0)
            return 0;
        else {
            // always show at least two slots
            int slide_size = slideVideoRenderPeers.size();
            return (slide_size < 2) ? 2 : slide_size;
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        // The holder's hook runs after the base call here, and before it on detach.
        super.onViewAttachedToWindow(holder);
        ((VideoRenderAdapter.ViewRenderHolder) holder).onViewAttachedToWindow();
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        ((VideoRenderAdapter.ViewRenderHolder) holder).onViewDetachedFromWindow();
        super.onViewDetachedFromWindow(holder);
    }

    /**
     * Linear scan calling user.equals on each entry; returns -1 when none matches, including on an
     * empty list.
     */
    public int getUserIndex(VVUser user) {
        for (int i = 0; i < slideVideoRenderPeers.size(); i++) {
            if (user.equals(slideVideoRenderPeers.get(i))) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onCurrentPeers(VVPeers peers) {
        for (VVUser vvUser : peers.getPeers()) {
            if (!videoRenderPeerList.contains(vvUser))
                videoRenderPeerList.add(vvUser);
        }
    }

    @Override
    public void onNewPeer(VVUser user) {
        if (!videoRenderPeerList.contains(user))
            videoRenderPeerList.add(user);
    }

    @Override
    public void onRemovePeer(VVUser user) {
        if (videoRenderPeerList.contains(user))
            videoRenderPeerList.remove(user);
    }

    @Override
    public void onRoleChanged(VVUser vvUser) {
    }

    @Override
    public void onCreateSessionFail(String reason) {
    }

    @Override
    public void onRemoteScreenShareClose(String peerId) {
    }

    @Override
    public void onRemoteAudioPaused(String peerId) {
    }

    @Override
    public void onRemoteAudioResume(String peerId) {
    }

    @Override
    public void onReceiveVideoSilent(boolean isSilent) {
    }

    @Override
    public void onReceiveAudioSilent(boolean isSilent) {
    }

    @Override
    public void onAddRemoteScreenShareTrack(VideoTrack videoTrack, VVUser vvUser) {
    }

    /**
     * Registers for transport stats on attach and unregisters on detach, so only visible tiles
     * receive them.
     */
    private class ViewRenderHolder extends RecyclerView.ViewHolder implements IVVListener.IVVStatsListener {
        private final boolean IS_DEBUG = false;
        private VVUser vvUser;
        private PeerView peerView;
        private View vTogRemoteAudio, vTogRemoteVideo;
        /**
         * Set when a remote tile attaches; detach pauses video at most once per attach and then
         * clears it.
         */
        private boolean manualResumeVideo = true;
        private boolean isMe = false;

        private int position;

        public ViewRenderHolder(View itemView) {
            super(itemView);
            peerView = (PeerView) itemView.findViewById(R.id.peer_view_student);
            // Needs the shared EGL context, so holders can only be created while bradanex is set.
            peerView.init(bradanex.getEglBaseContext());
            vTogRemoteAudio = peerView.findViewById(R.id.toggle_audio);
            // Both toggles send false to the pause calls, resuming the peer's audio or video; on
            // an empty tile they do nothing.
            vTogRemoteAudio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (vvUser != null)
                        bradanex.pauseRemotePeerAudio(vvUser.getPeerId(), false);
                }
            });
            vTogRemoteVideo = peerView.findViewById(R.id.toggle_video);
            vTogRemoteVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (vvUser != null)
                        bradanex.pauseRemotePeerVideo(vvUser.getPeerId(), false);
                }
            });
        }

        public void bindView(int position) {
            this.position = position;
            // Filler positions bind null, which onViewAttachedToWindow treats as a closed
            // placeholder.
            vvUser = position < slideVideoRenderPeers.size() ? slideVideoRenderPeers.get(position) : null;
            peerView.setPeerInfo(vvUser);
        }

        /**
         * Local tile: mirrored per frontCamera, toggles hidden, and the track shown only when
         * localVideoEnable is set. Remote tile: unmirrored, and its video resumed because detach
         * may have paused it. With no track the tile shows video closed; with no user it shows the
         * peer closed and hides both toggles.
         */
        public void onViewAttachedToWindow() {
            bradanex.addBradanexListener(this);
            if (vvUser != null) {
                isMe = vvUser.getPeerId().equals(AccountManager.getInstance().getPeerId());
                if (isMe) {
                    peerView.setMirror(frontCamera);
                    vTogRemoteAudio.setVisibility(View.GONE);
                    vTogRemoteVideo.setVisibility(View.GONE);
                } else {
                    peerView.setMirror(false);
                    bradanex.pauseRemotePeerVideo(vvUser.getPeerId(), false);
                    manualResumeVideo = true;
                }

                // Looks the track up again at attach time instead of using the one held by the
                // entry.
                VideoTrack videoTrack = bradanex.getVideoTrack(vvUser.getPeerId());
                if (videoTrack != null) {
                    if (isMe) {
                        if (localVideoEnable) {
                            peerView.setMediaTrackInfo(videoTrack);
                        } else {
                            peerView.onVideoClose();
                        }
                    } else {
                        peerView.setMediaTrackInfo(videoTrack);
                    }
                } else {
                    peerView.onVideoClose();
                }
            } else {
                isMe = false;
                peerView.onPeerClosed();
                vTogRemoteAudio.setVisibility(View.GONE);
                vTogRemoteVideo.setVisibility(View.GONE);
            }
        }

        /**
         * Unregisters stats and releases the PeerView on every detach; the next attach sets the
         * track again.
         */
        public void onViewDetachedFromWindow() {
            bradanex.removeBradanexListener(this);
            if (vvUser != null) {
                if (manualResumeVideo) {
                    // keep the video running if this peer is shown in the content view
                    if (!isMe) {
                        if (!vvUser.getPeerId().equals(VVRoomApplication.getPeerIdInContentView())) {
                            bradanex.pauseRemotePeerVideo(vvUser.getPeerId(), true);
                        }
                    }
                    // Cleared even for the local tile or a peer kept running, so a second detach
                    // without an attach pauses nothing.
                    manualResumeVideo = false;
                }
            }
            peerView.dispose();
        }

        @Override
        public void onRecTransportStats(ArrayList<VVTransportInfo> statsInfos) {
            for (VVTransportInfo transportInfo : statsInfos) {
                boolean hit = !TextUtils.isEmpty(transportInfo.getPeerId())
                        && (vvUser != null)
                        && transportInfo.getPeerId().equals(vvUser.getPeerId());
                if (hit) {
                    peerView.onRecTransportStats(transportInfo);
                }
            }
        }
    }

    /**
     * Copy of a user plus a weakly held track and an optional local-video flag, both of which feed
     * hashCodeWithTrack.
     */
    public static class VVUserWithTrack extends VVUser {
        /**
         * Weak, so the entry does not keep the track alive; hasNoVideoTrack reports true once it
         * is collected or was never set.
         */
        private WeakReference<VideoTrack> videoTrack;
        /**
         * Null unless explicitly set; in this adapter only the local user's entries set it.
         */
        private Boolean localVideoEnable;

        public VVUserWithTrack(VVUser vvUser) {
            super(vvUser);
        }

        public void setVideoTrack(VideoTrack videoTrack) {
            this.videoTrack = new WeakReference<VideoTrack>(videoTrack);
        }

        public boolean hasNoVideoTrack() {
            return videoTrack == null || videoTrack.get() == null;
        }

        /**
         * Starts from the user's hash, mixes in the track's hash while the track is reachable,
         * then the flag as the text enable or disable when set. Toggling local video or swapping
         * the track therefore changes the stable id.
         */
        public int hashCodeWithTrack() {
            int result = super.hashCode();
            if (videoTrack != null && videoTrack.get() != null) {
                result = HashCodeUtil.hash(result, videoTrack.get().hashCode());
            }
            result = (localVideoEnable == null) ? result : HashCodeUtil.hash(result, localVideoEnable ? "enable" : "disable");
            return result;
        }
    }
}
