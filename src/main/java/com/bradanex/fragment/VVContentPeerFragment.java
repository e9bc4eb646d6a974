/*
 * Shows one peer's video in the content area through a PeerView, picking the peer by the id passed
 * in the fragment arguments under CONTENT_PEER_ID. On attach it takes the shared Bradanex instance
 * and registers for class and media callbacks; on detach it unregisters and drops the reference.
 * Once the view exists, and again on each local or remote video track addition, it rebinds that
 * peer's user info and video track to the view. Close events for the matching peer, class end, and
 * video silence ending while the shown peer is the local account all mark the view as closed.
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

import com.ksyun.player.now.view.AccountManager;
import com.bradanex.view.PeerView;
import com.bradanex.vvroom.IVVListener;
import com.bradanex.vvroom.R;
import com.bradanex.vvroom.Bradanex;
import com.bradanex.vvroom.modles.VVPeers;
import com.bradanex.vvroom.modles.VVUser;

import org.webrtc.Logging;
import org.webrtc.VideoTrack;

public class VVContentPeerFragment extends Fragment implements IVVListener.IVVClassListener, IVVListener.IVVMediaListener {

    private static final String TAG = VVContentPeerFragment.class.getSimpleName();
    /**
     * Argument key for the peer id; onViewCreated reads it through getArguments(), so the fragment
     * must be created with an arguments bundle.
     */
    public final static String CONTENT_PEER_ID = "CONTENT_PEER_ID";

    private PeerView peerView;

    private Bradanex bradanex;

    private String peerId;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_content_peer, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.peerView = view.findViewById(R.id.content_peer_view);
        this.peerView.setShowInContentView(true);
        this.peerId = getArguments().getString(CONTENT_PEER_ID);
        // onAttach runs before onViewCreated, so bradanex is already set here unless no Bradanex
        // instance existed.
        if(this.bradanex != null) {
            refreshPeerInfoAndTrackInfo();
        }
    }

    /**
     * Track callbacks can arrive before the view exists or after detach has cleared bradanex. Both
     * cases return here without doing anything.
     */
    private void refreshPeerInfoAndTrackInfo() {
        if(this.peerView == null || this.bradanex == null) {
            return;
        }
        // Runs on every refresh, so each track callback repeats this call together with init and
        // both setters on the same PeerView.
        this.bradanex.pauseRemotePeerVideo(this.peerId, false);
        // The view gets the shared EGL context before any track is attached to it.
        this.peerView.init(this.bradanex.getEglBaseContext());
        this.peerView.setPeerInfo(this.bradanex.getVVUser(this.peerId));
        this.peerView.setMediaTrackInfo(this.bradanex.getVideoTrack(this.peerId));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // getInstance() may return null; then no callbacks are registered and every refresh
        // returns early.
        this.bradanex = Bradanex.getInstance();
        if(this.bradanex != null) {
            this.bradanex.addBradanexListener(this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if(this.bradanex != null) {
            this.bradanex.removeBradanexListener(this);
            this.bradanex = null;
        }
    }

    @Override
    public void onClassOver() {
        Logging.d(TAG, "class over");
        // Class end can arrive before onViewCreated has set peerView, hence the check.
        if (this.peerView != null) {
            this.peerView.onPeerClosed();
        }
    }

    @Override
    public void onClassStart(VVPeers peers, long currentTime) {

    }

    @Override
    public void onCreateSessionFail(String reason) {

    }

    @Override
    public void onNewMediaPeer(VVUser peer) {

    }

    @Override
    public void onMediaPeerClose(String peerId) {
        // Only a close for the peer shown here affects the view; a missing or empty own id never
        // matches.
        if(!TextUtils.isEmpty(this.peerId) && this.peerId.equals(peerId)) {
            this.peerView.onPeerClosed();
        }
    }

    @Override
    public void onRemoteAudioPaused(String peerId) {

    }

    @Override
    public void onRemoteAudioResume(String peerId) {

    }

    @Override
    public void onAddRemoteVideoTrack(VideoTrack videoTrack, VVUser userInfo) {
        // A remote track for any user triggers a refresh, but the refresh looks up this fragment's
        // own peer id, so tracks for other peers just rebind the same info.
        refreshPeerInfoAndTrackInfo();
    }

    @Override
    public void onAddLocalVideoTrack(VideoTrack videoTrack) {
        // A local track addition refreshes the same way, through the lookup by this fragment's
        // peer id.
        refreshPeerInfoAndTrackInfo();
    }

    @Override
    public void onAddRemoteScreenShareTrack(VideoTrack videoTrack, VVUser userInfo) {

    }

    @Override
    public void onReceiveVideoSilent(boolean silent) {
        // Acts only when silence ends (silent is false) and the shown peer id equals the local
        // account's peer id.
        if(!silent) {
            if(!TextUtils.isEmpty(this.peerId) && this.peerId.equals(AccountManager.getInstance().getPeerId())) {
                this.peerView.onPeerClosed();
            }
        }
    }

    @Override
    public void onReceiveAudioSilent(boolean silent) {

    }

    @Override
    public void onRemoteVideoClose(String peerId) {
        if(!TextUtils.isEmpty(this.peerId) && this.peerId.equals(peerId)) {
            this.peerView.onPeerClosed();
        }
    }

    @Override
    public void onRemoteScreenShareClose(String peerId) {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The PeerView is disposed with the view, while the Bradanex listener stays registered
        // until onDetach.
        this.peerView.dispose();
    }
}
