/*
 * Declares the callback contracts for a room client. They are grouped by concern into nested
 * sub-interfaces: connection, class session, media tracks, membership, chat, routing, transport
 * stats, content-control permission, slide pages, drawing board and video playback. An implementer
 * picks just the groups it needs. Because each group extends the root interface, one listener type
 * covers every group.
 */
package com.bradanex.vvroom;

import com.bradanex.vvroom.modles.VVChatMsg;
import com.bradanex.vvroom.modles.VVDrawBoardIndex;
import com.bradanex.vvroom.modles.VVDrawBoardOri;
import com.bradanex.vvroom.modles.VVDrawBoardPages;
import com.bradanex.vvroom.modles.VVPageMsg;
import com.bradanex.vvroom.modles.VVPathMsg;
import com.bradanex.vvroom.modles.VVPeers;
import com.bradanex.vvroom.modles.VVPlayMsg;
import com.bradanex.vvroom.modles.VVRouteMsg;
import com.bradanex.vvroom.modles.VVTransportInfo;
import com.bradanex.vvroom.modles.VVUser;

import org.webrtc.VideoTrack;

import java.util.ArrayList;

/**
 * The room client's callbacks. Every listener extends this interface, so
 * Bradanex.addBradanexListener takes them all; each one hears the callbacks of the interfaces it
 * implements, on the main thread.
 */
public interface IVVListener {

    enum ConnectState {
        Connecting, Connected, Disconnected
    }

    /**
     * Four connection outcomes, each with no arguments: success, failure, rejection when the peer
     * maximum is reached, and being kicked off.
     */
    interface IVVConnectionListener extends IVVListener {
        void onConnected();

        void onConnectFail();

        void onRejectedPeerMax();

        void onKickedOff();
    }

    interface IVVClassListener extends IVVListener {
        void onClassStart(VVPeers peers, long startTime);

        void onClassOver();

        void onCreateSessionFail(String reason);

        void onNewMediaPeer(VVUser peer);
    }

    /**
     * Camera and screen-share tracks arrive as separate WebRTC VideoTrack callbacks, each paired
     * with its VVUser. Closes and audio pause or resume carry only a peer id string, so a listener
     * must map ids back to the users it already received.
     */
    interface IVVMediaListener extends IVVListener {
        void onAddLocalVideoTrack(VideoTrack videoTrack);

        void onAddRemoteVideoTrack(VideoTrack videoTrack, VVUser peer);

        void onAddRemoteScreenShareTrack(VideoTrack videoTrack, VVUser peer);

        void onMediaPeerClose(String peerId);

        void onRemoteVideoClose(String peerId);

        void onRemoteScreenShareClose(String peerId);

        void onRemoteAudioPaused(String peerId);

        void onRemoteAudioResume(String peerId);

        void onReceiveVideoSilent(boolean enable);

        void onReceiveAudioSilent(boolean enable);
    }

    /**
     * onCurrentPeers delivers the whole peer set at once. The other three report one peer's change
     * at a time.
     */
    interface IVVMembersListener extends IVVListener {
        void onCurrentPeers(VVPeers peers);

        void onNewPeer(VVUser peer);

        void onRemovePeer(VVUser peer);

        void onRoleChanged(VVUser peer);
    }

    interface IVVChatListener extends IVVListener {
        void onRecTextMessage(VVChatMsg msg);
    }

    interface IVVRouterListener extends IVVListener {
        void onRecRouteMessage(VVRouteMsg msg);
    }

    interface IVVStatsListener extends IVVListener {
        void onRecTransportStats(ArrayList<VVTransportInfo> stats);
    }

    /**
     * Both callbacks carry a peer id, a name and a boolean flag. Their names start with a capital
     * O, unlike every other callback here, so implementations must match that spelling.
     */
    interface IVVPermissionListener extends IVVListener {
        void OnReqContentControlPermission(String peerId, String name, boolean flag);

        void OnContentControlPermissionGrant(String peerId, String name, boolean flag);
    }

    interface IVVPPTListener extends IVVListener {
        void onRecPPTMessage(VVPageMsg msg);
    }

    /**
     * Each of the four drawing-board messages arrives through its own callback and model type.
     */
    interface IVVDrawBoardListener extends IVVListener {
        void onRecPathMessage(VVPathMsg msg);

        void onRecOriMessage(VVDrawBoardOri ori);

        void onRecIndexMessage(VVDrawBoardIndex index);

        void onRecPagesMessage(VVDrawBoardPages pages);
    }

    interface IVVVideoListener extends IVVListener {
        void onRecVideoMessage(VVPlayMsg msg);
    }
}
