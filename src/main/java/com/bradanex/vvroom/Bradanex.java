/*
 * Socket callbacks and stats answers are posted to the main looper and checked against the current
 * socket before they touch any state, so events of a replaced socket are discarded. handleEvent
 * routes each server event to a handler that first updates the kept room state (peers, ppt pages,
 * board setting and stroke history, grants, media maps) and then calls tell, which reaches the
 * listeners implementing the matching IVVListener sub-interface. onJoined rebuilds that state on
 * every connection, and publishLocal and unpublishLocal drive the own media from class start,
 * class end and role changes. The send methods update the same local state before emitting, so the
 * getters reflect the user's own actions at once.
 */
package com.bradanex.vvroom;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.bradanex.vvroom.modles.VVChatMsg;
import com.bradanex.vvroom.modles.VVDrawBoardIndex;
import com.bradanex.vvroom.modles.VVDrawBoardOri;
import com.bradanex.vvroom.modles.VVDrawBoardPages;
import com.bradanex.vvroom.modles.VVDrawBoardSetting;
import com.bradanex.vvroom.modles.VVPageMsg;
import com.bradanex.vvroom.modles.VVPathMsg;
import com.bradanex.vvroom.modles.VVPeers;
import com.bradanex.vvroom.modles.VVPlayMsg;
import com.bradanex.vvroom.modles.VVRouteMsg;
import com.bradanex.vvroom.modles.VVTransportInfo;
import com.bradanex.vvroom.modles.VVUser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.Logging;
import org.webrtc.VideoTrack;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.engineio.client.transports.WebSocket;
import io.socket.emitter.Emitter;

/**
 * The room client. It joins the room's signalling server over socket.io, keeps the room's state
 * (peers, class, pages, draw boards, grants, media) and tells the listeners, always on the main
 * thread. What it sends is relayed by the server to the other peers of the room.
 */
public class Bradanex {
    private static final String TAG = Bradanex.class.getSimpleName();

    /**
     * How often, while joined, the server is asked for its traffic stats.
     */
    private static final long STATS_INTERVAL_MS = 5000;

    // server -> peer
    private static final String EVENT_JOINED = "joined";
    private static final String EVENT_ROOM_FULL = "roomFull";
    private static final String EVENT_KICKED_OFF = "kickedOff";
    private static final String EVENT_NEW_PEER = "newPeer";
    private static final String EVENT_PEER_CLOSED = "peerClosed";
    private static final String EVENT_CLASS_START = "classStart";
    private static final String EVENT_CLASS_OVER = "classOver";
    private static final String EVENT_CONTENT_CONTROL = "contentControl";
    private static final String EVENT_ROLE_CHANGED = "roleChanged";
    private static final String EVENT_SILENCE = "silence";
    // both ways
    private static final String EVENT_CHAT = "chat";
    private static final String EVENT_ROUTE = "route";
    private static final String EVENT_PPT = "ppt";
    private static final String EVENT_DRAW_PATH = "drawPath";
    private static final String EVENT_DRAW_INDEX = "drawIndex";
    private static final String EVENT_DRAW_PAGES = "drawPages";
    private static final String EVENT_DRAW_ORI = "drawOri";
    private static final String EVENT_VIDEO = "video";
    private static final String EVENT_ADD_FILE = "addFile";
    /**
     * reqContentControl goes both ways: this client sends its own request, and a request from
     * another peer is passed on to the permission listeners.
     */
    private static final String EVENT_REQ_CONTENT_CONTROL = "reqContentControl";
    /**
     * reqRoleChange and addFile are only emitted; neither is in ROOM_EVENTS, so incoming messages
     * of these names never reach handleEvent.
     */
    private static final String EVENT_REQ_ROLE_CHANGE = "reqRoleChange";
    private static final String EVENT_MEDIA = "media";
    /**
     * stats is never listened for; its answer comes back through the Ack given in startStats.
     */
    private static final String EVENT_STATS = "stats";

    /**
     * Every event name that connect registers a listener for; a new incoming event needs both an
     * entry here and a case in handleEvent. The three socket.io lifecycle events lead to
     * onConnectionLost.
     */
    private static final String[] ROOM_EVENTS = {
            EVENT_JOINED, EVENT_ROOM_FULL, EVENT_KICKED_OFF, EVENT_NEW_PEER, EVENT_PEER_CLOSED,
            EVENT_CLASS_START, EVENT_CLASS_OVER, EVENT_CONTENT_CONTROL, EVENT_ROLE_CHANGED, EVENT_SILENCE,
            EVENT_CHAT, EVENT_ROUTE, EVENT_PPT, EVENT_DRAW_PATH, EVENT_DRAW_INDEX, EVENT_DRAW_PAGES,
            EVENT_DRAW_ORI, EVENT_VIDEO, EVENT_REQ_CONTENT_CONTROL, EVENT_MEDIA,
            Socket.EVENT_CONNECT_ERROR, Socket.EVENT_CONNECT_TIMEOUT, Socket.EVENT_DISCONNECT
    };

    /**
     * volatile, so a read from another thread sees the latest write by the constructor or by
     * dispose; each new client overwrites it.
     */
    private static volatile Bradanex instance;

    public enum SDKType {
        CLASS
    }

    private final Context context;
    private final String roomId;
    private final String roomType;
    private final String peerId;
    private final String displayName;
    private final String server;
    private final long port;
    private final String token;
    /**
     * The own user, kept apart from peers so it never appears in onCurrentPeers; getVVUser returns
     * it for the own id, and its role decides publishing and content permission.
     */
    private final VVUser me = new VVUser();
    private SDKType sdkType = SDKType.CLASS;
    private boolean forceAllPermissionGrant;

    /**
     * Every listener call and every state change coming from the socket runs through this
     * main-thread handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so a listener may add or remove listeners while tell is iterating.
     */
    private final List<IVVListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * One EGL context per client, shared by the renderers through getEglBaseContext and released
     * in dispose.
     */
    private final EglBase eglBase = EglBase.create();

    /**
     * The socket of the current attempt; events of any other (closed) socket are dropped.
     */
    private Socket socket;
    /**
     * Started on joined and cancelled by every closeSocket.
     */
    private Timer statsTimer;
    /**
     * Once set, it is never cleared: connect, the event runnables and the stats answers all return
     * early.
     */
    private boolean disposed;

    // The room, as the server handed it over on joining and as the relayed messages changed it.
    private final Map<String, VVUser> peers = new LinkedHashMap<>();
    /**
     * classStarted gates publishLocal and tells onJoined whether a reconnection starts, ends or
     * continues a class; classStartTime is 0 whenever no class runs.
     */
    private boolean classStarted;
    private long classStartTime;
    /**
     * Maps a file id to its last shown page, from joined and from ppt messages in both directions.
     */
    private final Map<String, Integer> pptIndex = new HashMap<>();
    /**
     * Replaced as a whole on joined; its index, pages and orientations are then updated by
     * messages in both directions.
     */
    private VVDrawBoardSetting drawBoardSetting = new VVDrawBoardSetting();
    /**
     * Maps a board id to its strokes since the last clear; keepDrawHistory appends to it, and a
     * clear drops one board or all of them.
     */
    private final Map<String, List<VVPathMsg>> drawHistory = new HashMap<>();
    /**
     * Peer ids granted content control; the own id in this set is one way
     * getMineControlContentPermission becomes true.
     */
    private final Set<String> contentControlGrants = new HashSet<>();
    /**
     * The peer whose screen-share track was made last, or null; it is cleared when that share or
     * that peer goes, or when the class ends.
     */
    private String screenSharePeerId;

    // Media: each peer's published state and the tracks made for it (the own camera track is kept
    // under the own peer id).
    private final Map<String, MediaState> mediaStates = new HashMap<>();
    /**
     * Remote camera tracks by peer id, plus the own camera track while it is published.
     */
    private final Map<String, VideoTrack> videoTracks = new HashMap<>();
    /**
     * Remote screen-share tracks only; applyMedia never makes one for the own id.
     */
    private final Map<String, VideoTrack> screenShareTracks = new HashMap<>();
    /**
     * Peers muted here by pauseRemotePeerAudio; an entry goes when that peer leaves or stops
     * publishing.
     */
    private final Set<String> pausedAudioPeers = new HashSet<>();
    /**
     * True from publishLocal until unpublishLocal or the end of the class; media changes are
     * emitted only while it is true.
     */
    private boolean published;
    /**
     * The own camera and microphone wishes, both reset to true on each publish and sent with every
     * media emit.
     */
    private boolean localVideo = true;
    private boolean localAudio = true;
    private boolean frontCamera = true;
    /**
     * Set between onPause and onResume; a camera track made while paused starts disabled.
     */
    private boolean paused;

    /**
     * The last flags a remote peer announced; an entry exists only while at least one flag is
     * true, because applyMedia neither creates nor keeps an all-false one.
     */
    private static class MediaState {
        boolean video;
        boolean audio;
        boolean screen;
    }

    /**
     * Only stores the arguments and makes this the instance; nothing connects until joinRoom.
     */
    public Bradanex(Context context, String roomId, String roomType, String peerId, String displayName,
                    String server, long port, String token) {
        this.context = context;
        this.roomId = roomId;
        this.roomType = roomType;
        this.peerId = peerId;
        this.displayName = displayName;
        this.server = server;
        this.port = port;
        this.token = token;
        me.setPeerId(peerId);
        me.setDisplayName(displayName);
        instance = this;
    }

    /**
     * The client made last and not disposed yet, or null.
     */
    public static Bradanex getInstance() {
        return instance;
    }

    public void setSDKType(SDKType sdkType) {
        this.sdkType = sdkType;
    }

    public void setRole(String role) {
        me.setRole(role);
    }

    /**
     * When true, this peer may control the content whatever the grants say.
     */
    public void setForceAllPermissionGrant(boolean forceAllPermissionGrant) {
        this.forceAllPermissionGrant = forceAllPermissionGrant;
    }

    public void addBradanexListener(IVVListener listener) {
        // A null or already added listener is ignored, so each listener gets each call once.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeBradanexListener(IVVListener listener) {
        listeners.remove(listener);
    }

    /** One call on a listener of one kind. */
    private interface Call<T> {
        void on(T listener);
    }

    /** Makes the call on every listener of the given kind. */
    private <T> void tell(Class<T> kind, Call<T> call) {
        // A listener implementing several sub-interfaces hears each of them; a listener
        // implementing none of the given kind is skipped.
        for (IVVListener l : listeners) {
            if (kind.isInstance(l)) {
                call.on(kind.cast(l));
            }
        }
    }

    //------------------------connection------------------------

    /**
     * Connects to server:port (dropping any earlier attempt). The room answers `joined` or
     * `roomFull`; a failure ends in onConnectFail. May be called from any thread.
     */
    public void joinRoom() {
        // Running connect on the main thread puts it on the same thread as the event handlers, so
        // the socket field is swapped only there.
        runOnMain(new Runnable() {
            @Override
            public void run() {
                connect();
            }
        });
    }

    private void connect() {
        // A disposed client never connects again, even if joinRoom is called.
        if (disposed) {
            return;
        }
        // Closes and unhooks any earlier socket first; its queued events then fail the s != socket
        // check.
        closeSocket();
        IO.Options options = new IO.Options();
        // forceNew gives each attempt its own connection manager instead of a shared one.
        options.forceNew = true;
        // Retries are the caller's: a failed attempt is reported once with onConnectFail.
        options.reconnection = false;
        // The login reply names a websocket server (wss): no long-polling first.
        options.transports = new String[]{WebSocket.NAME};
        // Each value is URL-encoded, for example a display name "a b&c" is sent as a+b%26c, and a
        // null role or token becomes an empty value.
        options.query = "roomId=" + encode(roomId)
                + "&peerId=" + encode(peerId)
                + "&displayName=" + encode(displayName)
                + "&role=" + encode(me.getRole())
                + "&token=" + encode(token);
        final Socket s;
        try {
            // The URI is server, a colon and the port, so server must already carry the scheme and
            // host; a malformed address throws here.
            s = IO.socket(server + ":" + port, options);
        } catch (URISyntaxException | RuntimeException e) {
            Logging.w(TAG, "bad room server address: " + server + ":" + port);
            // The failure is posted rather than reported inline, so listeners hear it after
            // connect has returned and on the main thread like every other callback.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!disposed) {
                        notifyConnectFail();
                    }
                }
            });
            return;
        }
        // Recorded before connect, so the very first callback already passes the s == socket
        // check.
        socket = s;
        for (String event : ROOM_EVENTS) {
            listen(s, event);
        }
        s.connect();
    }

    private void listen(final Socket s, final String event) {
        // Socket callbacks arrive off the main thread; each one is posted to the main thread
        // together with the socket it came from.
        s.on(event, new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Events of a socket that was closed or replaced meanwhile are dropped.
                        if (disposed || s != socket) {
                            return;
                        }
                        try {
                            // Only the first argument is passed on; handleEvent reads a non-object
                            // payload as an empty JSON object.
                            handleEvent(event, args.length > 0 ? args[0] : null);
                        } catch (JSONException | RuntimeException e) {
                            Logging.w(TAG, "bad " + event + " message: " + e);
                        }
                    }
                });
            }
        });
    }

    private void closeSocket() {
        stopStats();
        Socket s = socket;
        // The field is nulled and the listeners are removed before close, so the disconnect caused
        // by close is never handled and emit drops later messages.
        socket = null;
        if (s != null) {
            s.off();
            s.close();
        }
    }

    /**
     * The connection dropped without being asked to: the caller decides on retrying.
     */
    private void onConnectionLost() {
        // Closing first means later events of the same attempt, such as a disconnect after a
        // connect error, are dropped, so onConnectFail comes once per attempt.
        closeSocket();
        notifyConnectFail();
    }

    /**
     * Pauses the own camera while the screen is in the background.
     */
    public void onPause() {
        paused = true;
        // Only the own camera track, kept under the own peer id, is disabled; remote tracks keep
        // playing.
        VideoTrack track = videoTracks.get(peerId);
        if (track != null) {
            track.setEnabled(false);
        }
    }

    public void onResume() {
        paused = false;
        VideoTrack track = videoTracks.get(peerId);
        if (track != null) {
            // Enabled again only if the user still wants video, so a camera turned off meanwhile
            // stays off.
            track.setEnabled(localVideo);
        }
    }

    /**
     * Leaves the room (no onConnectFail follows) and lets go of every track. getInstance() no
     * longer returns this client.
     */
    public void dispose() {
        // Second and later calls do nothing.
        if (disposed) {
            return;
        }
        disposed = true;
        // The socket is closed before the media is dropped, so no late media event can make new
        // tracks after the disposal.
        closeSocket();
        dropMedia();
        published = false;
        eglBase.release();
        // The instance is cleared only if no newer client has taken its place.
        if (instance == this) {
            instance = null;
        }
    }

    //------------------------incoming------------------------

    private void handleEvent(String event, Object data) throws JSONException {
        // A non-object payload, such as a bare string or no argument, becomes an empty object, so
        // the opt reads below give empty values instead of failing.
        JSONObject json = data instanceof JSONObject ? (JSONObject) data : new JSONObject();
        switch (event) {
            case Socket.EVENT_CONNECT_ERROR:
            case Socket.EVENT_CONNECT_TIMEOUT:
            case Socket.EVENT_DISCONNECT:
                // A connect error, a timeout and a dropped connection all end the attempt the same
                // way.
                onConnectionLost();
                break;
            case EVENT_JOINED:
                onJoined(json);
                break;
            case EVENT_ROOM_FULL:
                // Room full and kicked off close the socket before telling the listeners, so the
                // disconnect that follows is not also reported as onConnectFail.
                closeSocket();
                tell(IVVListener.IVVConnectionListener.class, l -> l.onRejectedPeerMax());
                break;
            case EVENT_KICKED_OFF:
                closeSocket();
                tell(IVVListener.IVVConnectionListener.class, l -> l.onKickedOff());
                break;
            case EVENT_NEW_PEER:
                // Payloads are turned back into JSON text and parsed by fastjson into the model
                // classes.
                onNewPeer(JSON.parseObject(json.toString(), VVUser.class));
                break;
            case EVENT_PEER_CLOSED:
                onPeerClosed(json.optString("peerId"));
                break;
            case EVENT_CLASS_START:
                onClassStart(parsePeers(json.optJSONArray("peers")), json.optLong("startTime"));
                break;
            case EVENT_CLASS_OVER:
                onClassOver();
                break;
            case EVENT_CONTENT_CONTROL:
                onContentControl(json.optString("peerId"), json.optString("name"), json.optBoolean("flag"));
                break;
            case EVENT_ROLE_CHANGED:
                onRoleChanged(JSON.parseObject(json.toString(), VVUser.class));
                break;
            case EVENT_SILENCE:
                onSilence(json);
                break;
            case EVENT_CHAT: {
                VVChatMsg msg = JSON.parseObject(json.toString(), VVChatMsg.class);
                tell(IVVListener.IVVChatListener.class, l -> l.onRecTextMessage(msg));
                break;
            }
            case EVENT_ROUTE: {
                VVRouteMsg msg = JSON.parseObject(json.toString(), VVRouteMsg.class);
                tell(IVVListener.IVVRouterListener.class, l -> l.onRecRouteMessage(msg));
                break;
            }
            case EVENT_PPT: {
                VVPageMsg msg = JSON.parseObject(json.toString(), VVPageMsg.class);
                // The page is recorded before the listeners hear it, so getPPTIndex already
                // returns it during the callback.
                pptIndex.put(msg.getId(), msg.getIndex());
                tell(IVVListener.IVVPPTListener.class, l -> l.onRecPPTMessage(msg));
                break;
            }
            case EVENT_DRAW_PATH: {
                VVPathMsg msg = parsePathMsg(json);
                // History is updated before the listeners run, the same order as in
                // sendDrawBoardMessage.
                keepDrawHistory(msg);
                tell(IVVListener.IVVDrawBoardListener.class, l -> l.onRecPathMessage(msg));
                break;
            }
            case EVENT_DRAW_INDEX: {
                VVDrawBoardIndex msg = JSON.parseObject(json.toString(), VVDrawBoardIndex.class);
                drawBoardSetting.setIndex(msg.getIndex());
                tell(IVVListener.IVVDrawBoardListener.class, l -> l.onRecIndexMessage(msg));
                break;
            }
            case EVENT_DRAW_PAGES: {
                VVDrawBoardPages msg = JSON.parseObject(json.toString(), VVDrawBoardPages.class);
                drawBoardSetting.setPages(msg.getPages());
                tell(IVVListener.IVVDrawBoardListener.class, l -> l.onRecPagesMessage(msg));
                break;
            }
            case EVENT_DRAW_ORI: {
                VVDrawBoardOri msg = JSON.parseObject(json.toString(), VVDrawBoardOri.class);
                drawBoardSetting.getOrientations().put(msg.getId(), msg.getOri());
                tell(IVVListener.IVVDrawBoardListener.class, l -> l.onRecOriMessage(msg));
                break;
            }
            case EVENT_VIDEO: {
                VVPlayMsg msg = JSON.parseObject(json.toString(), VVPlayMsg.class);
                tell(IVVListener.IVVVideoListener.class, l -> l.onRecVideoMessage(msg));
                break;
            }
            case EVENT_REQ_CONTENT_CONTROL:
                // Another peer's request is passed on as it came; nothing changes until the server
                // sends contentControl.
                tell(IVVListener.IVVPermissionListener.class, l -> l.OnReqContentControlPermission(
                        json.optString("peerId"), json.optString("name"), json.optBoolean("flag")));
                break;
            case EVENT_MEDIA:
                // Missing flags read as false, so a media message carrying only peerId removes all
                // of that peer's media.
                applyMedia(json.optString("peerId"), json.optBoolean("video"), json.optBoolean("audio"),
                        json.optBoolean("screen"));
                break;
            default:
                break;
        }
    }

    /**
     * The room's state as the server keeps it. The room state is replaced, then the listeners
     * hear onConnected, onCurrentPeers, and onClassStart when the class runs (or onClassOver
     * when it ended while this client was away), then the others' media.
     */
    private void onJoined(JSONObject json) throws JSONException {
        // Peers are rebuilt from scratch on every joined, dropping anyone who left while this
        // client was away; the own id is filtered out because it lives in me.
        peers.clear();
        for (VVUser user : parsePeers(json.optJSONArray("peers")).getPeers()) {
            if (user.getPeerId() != null && !user.getPeerId().equals(peerId)) {
                peers.put(user.getPeerId(), user);
            }
        }

        pptIndex.clear();
        JSONObject ppt = json.optJSONObject("pptIndex");
        if (ppt != null) {
            for (Iterator<String> it = ppt.keys(); it.hasNext(); ) {
                String fileId = it.next();
                // optInt gives 0 for a page value that is not a number.
                pptIndex.put(fileId, ppt.optInt(fileId));
            }
        }

        JSONObject drawBoard = json.optJSONObject("drawBoard");
        // A joined without drawBoard resets the setting to defaults instead of keeping the earlier
        // one.
        drawBoardSetting = drawBoard != null
                ? JSON.parseObject(drawBoard.toString(), VVDrawBoardSetting.class) : new VVDrawBoardSetting();
        if (drawBoardSetting.getOrientations() == null) {
            drawBoardSetting.setOrientations(new HashMap<String, String>());
        }

        drawHistory.clear();
        JSONObject history = json.optJSONObject("drawHistory");
        if (history != null) {
            for (Iterator<String> it = history.keys(); it.hasNext(); ) {
                String boardId = it.next();
                JSONArray paths = history.optJSONArray(boardId);
                List<VVPathMsg> list = new ArrayList<>();
                for (int i = 0; paths != null && i < paths.length(); i++) {
                    // getJSONObject throws on an entry that is not an object; the JSONException
                    // leaves handleEvent and is logged by the catch in listen.
                    list.add(parsePathMsg(paths.getJSONObject(i)));
                }
                drawHistory.put(boardId, list);
            }
        }

        contentControlGrants.clear();
        JSONArray grants = json.optJSONArray("contentControl");
        for (int i = 0; grants != null && i < grants.length(); i++) {
            contentControlGrants.add(grants.getString(i));
        }

        // isNull is true for a missing key and for JSON null, so either gives null rather than the
        // text "null".
        screenSharePeerId = json.isNull("screenSharePeerId") ? null : json.optString("screenSharePeerId", null);

        // wasStarted is the state from before this connection, for example true if the class was
        // running when the previous socket dropped.
        boolean wasStarted = classStarted;
        classStarted = json.optBoolean("classStarted");
        classStartTime = classStarted ? json.optLong("classStartTime") : 0;

        // Stats run only while joined; the socket is passed along so answers from a replaced
        // socket are dropped.
        startStats(socket);

        tell(IVVListener.IVVConnectionListener.class, l -> l.onConnected());
        // A snapshot list, so a listener keeping it is not affected by later peer changes.
        VVPeers current = new VVPeers(new ArrayList<>(peers.values()));
        tell(IVVListener.IVVMembersListener.class, l -> l.onCurrentPeers(current));
        // A grant the server still holds for this peer is announced again, so the permission
        // listeners are up to date after a reconnect.
        if (contentControlGrants.contains(peerId)) {
            notifyContentControl(peerId, me.getDisplayName(), true);
        }

        // Cases: running now but not before means start and publish; ended while away means
        // endClass; running both times means announce the own media again; not running either time
        // means nothing.
        if (classStarted && !wasStarted) {
            notifyClassStart(current, classStartTime);
            publishLocal();
        } else if (!classStarted && wasStarted) {
            endClass();
        } else if (classStarted) {
            // A new connection: the server learns this peer's media again.
            if (published) {
                // Already published: only the current camera and microphone flags are sent on the
                // new socket, and the local track is kept.
                emitMedia();
            } else {
                publishLocal();
            }
        }

        // Peers whose media the server no longer lists have stopped publishing.
        JSONArray media = json.optJSONArray("media");
        Set<String> listed = new HashSet<>();
        for (int i = 0; media != null && i < media.length(); i++) {
            listed.add(media.getJSONObject(i).optString("peerId"));
        }
        // Iterates over a copy because applyMedia with all flags false removes the entry from
        // mediaStates.
        for (String id : new ArrayList<>(mediaStates.keySet())) {
            if (!listed.contains(id)) {
                applyMedia(id, false, false, false);
            }
        }
        // The listed peers are then applied, making tracks for new ones and updating the rest;
        // applyMedia skips the own id.
        for (int i = 0; media != null && i < media.length(); i++) {
            JSONObject m = media.getJSONObject(i);
            applyMedia(m.optString("peerId"), m.optBoolean("video"), m.optBoolean("audio"), m.optBoolean("screen"));
        }
    }

    private void onNewPeer(VVUser user) {
        // The own id or a user without an id is ignored; a repeated newPeer replaces the stored
        // user and is announced again.
        if (user == null || user.getPeerId() == null || user.getPeerId().equals(peerId)) {
            return;
        }
        peers.put(user.getPeerId(), user);
        tell(IVVListener.IVVMembersListener.class, l -> l.onNewPeer(user));
    }

    private void onPeerClosed(String closedPeerId) {
        VVUser removed = peers.remove(closedPeerId);
        if (removed == null) {
            // An unknown peer still produces onRemovePeer with a bare user holding only its id, so
            // listeners can clear its tile.
            removed = new VVUser();
            removed.setPeerId(closedPeerId);
        }
        final VVUser user = removed;
        // Every trace of the peer goes, grant, media state, mute mark and both tracks, and the
        // tracks are disposed before the listeners hear about it.
        contentControlGrants.remove(closedPeerId);
        mediaStates.remove(closedPeerId);
        pausedAudioPeers.remove(closedPeerId);
        VideoTrack video = videoTracks.remove(closedPeerId);
        if (video != null) {
            video.dispose();
        }
        VideoTrack screen = screenShareTracks.remove(closedPeerId);
        if (screen != null) {
            screen.dispose();
        }
        if (closedPeerId.equals(screenSharePeerId)) {
            screenSharePeerId = null;
        }
        tell(IVVListener.IVVMembersListener.class, l -> l.onRemovePeer(user));
        // onMediaPeerClose is sent even if the peer never published.
        tell(IVVListener.IVVMediaListener.class, l -> l.onMediaPeerClose(closedPeerId));
    }

    private void onClassStart(VVPeers classPeers, long startTime) {
        // A classStart while the class is already running is ignored, for example one arriving
        // after a joined that reported the class running.
        if (classStarted) {
            return;
        }
        classStarted = true;
        classStartTime = startTime;
        notifyClassStart(classPeers, startTime);
        publishLocal();
    }

    private void onClassOver() {
        if (!classStarted) {
            return;
        }
        endClass();
    }

    /**
     * The class ended: every peer stops publishing, so all tracks and media states go.
     */
    private void endClass() {
        classStarted = false;
        classStartTime = 0;
        // published is cleared and dropMedia disposes the own camera track too, so the next class
        // start publishes from scratch.
        published = false;
        dropMedia();
        screenSharePeerId = null;
        tell(IVVListener.IVVClassListener.class, l -> l.onClassOver());
        notifyOwnGrant();
    }

    /** Every remote track and media state goes. */
    private void dropMedia() {
        // The own camera track is in videoTracks as well, so it is disposed here too.
        for (VideoTrack track : videoTracks.values()) {
            track.dispose();
        }
        for (VideoTrack track : screenShareTracks.values()) {
            track.dispose();
        }
        videoTracks.clear();
        screenShareTracks.clear();
        mediaStates.clear();
    }

    private void notifyClassStart(VVPeers classPeers, long startTime) {
        tell(IVVListener.IVVClassListener.class, l -> l.onClassStart(classPeers, startTime));
        notifyOwnGrant();
    }

    /** The gate of content control changes with the class: its listeners read it again. */
    private void notifyOwnGrant() {
        notifyContentControl(peerId, me.getDisplayName(), contentControlGrants.contains(peerId));
    }

    private void onContentControl(String grantedPeerId, String name, boolean flag) {
        // Grants are set operations, so a repeated grant changes nothing in the set but is still
        // announced.
        if (flag) {
            contentControlGrants.add(grantedPeerId);
        } else {
            contentControlGrants.remove(grantedPeerId);
        }
        notifyContentControl(grantedPeerId, name, flag);
    }

    private void notifyContentControl(String grantedPeerId, String name, boolean flag) {
        tell(IVVListener.IVVPermissionListener.class, l -> l.OnContentControlPermissionGrant(grantedPeerId, name, flag));
    }

    /**
     * A visitor does not publish: becoming one during the class stops the own media, leaving
     * that role starts it.
     */
    private void onRoleChanged(VVUser user) {
        if (user == null || user.getPeerId() == null) {
            return;
        }
        boolean mine = user.getPeerId().equals(peerId);
        if (mine) {
            // The own role lives in me and the others' roles in peers; a role change for an
            // unknown peer still reaches the listeners.
            me.setRole(user.getRole());
        } else if (peers.containsKey(user.getPeerId())) {
            peers.get(user.getPeerId()).setRole(user.getRole());
        }
        tell(IVVListener.IVVMembersListener.class, l -> l.onRoleChanged(user));
        if (mine) {
            // publishLocal returns at once when no class runs, so outside a class the new role
            // only matters at the next start.
            if (me.isVisitor()) {
                unpublishLocal();
            } else {
                publishLocal();
            }
        }
    }

    /**
     * The teacher allows (true) or silences (false) this peer's camera and/or microphone. A
     * silenced camera is turned off; the microphone follows the server both ways.
     */
    private void onSilence(JSONObject json) {
        boolean changed = false;
        if (json.has("video")) {
            boolean enable = json.optBoolean("video");
            // Only false turns the camera off; true leaves localVideo as it is, and the user turns
            // the camera back on with modifyVideoStatus.
            if (!enable && localVideo) {
                localVideo = false;
                VideoTrack track = videoTracks.get(peerId);
                if (track != null) {
                    track.setEnabled(false);
                }
                changed = true;
            }
            tell(IVVListener.IVVMediaListener.class, l -> l.onReceiveVideoSilent(enable));
        }
        if (json.has("audio")) {
            boolean enable = json.optBoolean("audio");
            // Audio follows the server flag in both directions, and counts as a change only when
            // it differs.
            if (enable != localAudio) {
                localAudio = enable;
                changed = true;
            }
            tell(IVVListener.IVVMediaListener.class, l -> l.onReceiveAudioSilent(enable));
        }
        // One media emit covers both changes. Nothing is sent before publishing, and publishLocal
        // then resets both flags to true.
        if (changed && published) {
            emitMedia();
        }
    }

    /**
     * Brings one remote peer's media to the state it announced, making or dropping its tracks.
     * A peer that publishes nothing any more is no longer a media peer.
     */
    private void applyMedia(String mediaPeerId, boolean video, boolean audio, boolean screen) {
        // Own media is handled locally, so the own id is never applied from the server; an empty
        // id is what optString gives for a missing key.
        if (mediaPeerId == null || mediaPeerId.isEmpty() || mediaPeerId.equals(peerId)) {
            return;
        }
        // A peer not known yet still gets a user holding only its id, so listeners can make a tile
        // for it.
        VVUser known = getVVUser(mediaPeerId);
        if (known == null) {
            known = new VVUser();
            known.setPeerId(mediaPeerId);
        }
        final VVUser user = known;
        MediaState state = mediaStates.get(mediaPeerId);
        if (state == null) {
            // An all-false announcement for a peer with no state does nothing, so no
            // onNewMediaPeer and onMediaPeerClose pair fires for it.
            if (!video && !audio && !screen) {
                return;
            }
            state = new MediaState();
            mediaStates.put(mediaPeerId, state);
            tell(IVVListener.IVVClassListener.class, l -> l.onNewMediaPeer(user));
        }

        // Tracks change only on an edge: video true while the track exists does nothing, and video
        // false disposes the track.
        if (video && !videoTracks.containsKey(mediaPeerId)) {
            VideoTrack track = new VideoTrack(mediaPeerId + "-video");
            videoTracks.put(mediaPeerId, track);
            tell(IVVListener.IVVMediaListener.class, l -> l.onAddRemoteVideoTrack(track, user));
        } else if (!video && videoTracks.containsKey(mediaPeerId)) {
            videoTracks.remove(mediaPeerId).dispose();
            tell(IVVListener.IVVMediaListener.class, l -> l.onRemoteVideoClose(mediaPeerId));
        }

        // Audio has no track; only a change from the stored flag, which is false for a new peer,
        // fires resume or paused.
        if (audio != state.audio) {
            if (audio) {
                tell(IVVListener.IVVMediaListener.class, l -> l.onRemoteAudioResume(mediaPeerId));
            } else {
                tell(IVVListener.IVVMediaListener.class, l -> l.onRemoteAudioPaused(mediaPeerId));
            }
        }

        if (screen && !screenShareTracks.containsKey(mediaPeerId)) {
            VideoTrack track = new VideoTrack(mediaPeerId + "-screen");
            screenShareTracks.put(mediaPeerId, track);
            // The latest peer to start sharing becomes screenSharePeerId, in place of any earlier
            // sharer.
            screenSharePeerId = mediaPeerId;
            tell(IVVListener.IVVMediaListener.class, l -> l.onAddRemoteScreenShareTrack(track, user));
        } else if (!screen && screenShareTracks.containsKey(mediaPeerId)) {
            screenShareTracks.remove(mediaPeerId).dispose();
            if (mediaPeerId.equals(screenSharePeerId)) {
                screenSharePeerId = null;
            }
            tell(IVVListener.IVVMediaListener.class, l -> l.onRemoteScreenShareClose(mediaPeerId));
        }

        // state.audio must be stored only after the comparison above, so the next message is
        // compared with this one.
        state.video = video;
        state.audio = audio;
        state.screen = screen;
        // Example: after video was true, a message with all three flags false disposes the track,
        // fires onRemoteVideoClose, then fires onMediaPeerClose and drops the entry.
        if (!video && !audio && !screen) {
            mediaStates.remove(mediaPeerId);
            pausedAudioPeers.remove(mediaPeerId);
            tell(IVVListener.IVVMediaListener.class, l -> l.onMediaPeerClose(mediaPeerId));
        }
    }

    private void notifyConnectFail() {
        tell(IVVListener.IVVConnectionListener.class, l -> l.onConnectFail());
    }

    //------------------------own media------------------------

    /**
     * During the class, anyone but a visitor publishes the camera (and microphone): the others
     * hear `media`, and the listeners get the local track.
     */
    private void publishLocal() {
        // The guard means repeated class starts, joins or role changes publish only once.
        if (!classStarted || published || me.isVisitor()) {
            return;
        }
        published = true;
        localVideo = true;
        localAudio = true;
        VideoTrack track = new VideoTrack(peerId + "-video");
        // Disabled while the screen is paused; onResume enables it if localVideo is still true.
        track.setEnabled(!paused);
        videoTracks.put(peerId, track);
        // Emitted before the listeners are told; without a socket emit only logs, and the local
        // track is still handed out.
        emitMedia();
        tell(IVVListener.IVVMediaListener.class, l -> l.onAddLocalVideoTrack(track));
    }

    private void unpublishLocal() {
        if (!published) {
            return;
        }
        published = false;
        VideoTrack track = videoTracks.remove(peerId);
        if (track != null) {
            track.dispose();
        }
        // All-false is announced, which makes the other peers drop this peer's media.
        emit(EVENT_MEDIA, mediaJson(false, false));
    }

    private void emitMedia() {
        emit(EVENT_MEDIA, mediaJson(localVideo, localAudio));
    }

    private JSONObject mediaJson(boolean video, boolean audio) {
        JSONObject json = new JSONObject();
        try {
            json.put("video", video);
            json.put("audio", audio);
            // screen is always false, because this client sends only its camera and microphone.
            json.put("screen", false);
        } catch (JSONException e) {
            Logging.w(TAG, e.toString());
        }
        return json;
    }

    /**
     * Turns the own camera on (true) or off (false).
     */
    public void modifyVideoStatus(boolean enable) {
        localVideo = enable;
        VideoTrack track = videoTracks.get(peerId);
        if (track != null) {
            // While the screen is paused the track stays disabled even when enabling; onResume
            // applies localVideo later.
            track.setEnabled(enable && !paused);
        }
        if (published) {
            emitMedia();
            if (enable && track != null) {
                // The camera is back on: the own tile shows the track again.
                tell(IVVListener.IVVMediaListener.class, l -> l.onAddLocalVideoTrack(track));
            }
        }
    }

    /**
     * Turns the own microphone on (true) or off (false).
     */
    public void modifyAudioStatus(boolean enable) {
        localAudio = enable;
        // Only the flag changes here; the microphone state reaches the others through the media
        // emit.
        if (published) {
            emitMedia();
        }
    }

    /**
     * Switches the own camera between front and back; there is nothing to switch before the
     * camera is published.
     */
    public void switchCamera() {
        if (videoTracks.containsKey(peerId)) {
            frontCamera = !frontCamera;
        }
    }

    public void setSpeakerEnable(boolean enable) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            // setSpeakerphoneOn switches the device's audio routing between the loudspeaker and
            // the earpiece, for the whole device.
            audioManager.setSpeakerphoneOn(enable);
        }
    }

    /**
     * Pauses (true) or resumes (false) showing a remote peer's camera here; the peer is not told.
     */
    public void pauseRemotePeerVideo(String remotePeerId, boolean pause) {
        // The own id is rejected, so the own camera is controlled only through modifyVideoStatus
        // and onPause.
        if (remotePeerId == null || remotePeerId.equals(peerId)) {
            return;
        }
        VideoTrack track = videoTracks.get(remotePeerId);
        if (track != null) {
            track.setEnabled(!pause);
        }
    }

    /**
     * Mutes (true) or unmutes (false) a remote peer's sound here; the peer is not told.
     */
    public void pauseRemotePeerAudio(String remotePeerId, boolean pause) {
        if (remotePeerId == null || remotePeerId.equals(peerId)) {
            return;
        }
        if (pause) {
            pausedAudioPeers.add(remotePeerId);
        } else {
            pausedAudioPeers.remove(remotePeerId);
        }
    }

    public void pauseRemoteScreenShareVideo(String remotePeerId, boolean pause) {
        // The own id is not filtered here, but it never has a screen-share track, since applyMedia
        // skips it.
        VideoTrack track = remotePeerId == null ? null : screenShareTracks.get(remotePeerId);
        if (track != null) {
            track.setEnabled(!pause);
        }
    }

    //------------------------outgoing------------------------

    public void requestContentControlPermission(boolean flag) {
        // Only a request; the grant arrives later as contentControl and updates
        // contentControlGrants.
        emit(EVENT_REQ_CONTENT_CONTROL, flagJson(flag));
    }

    public void requestRoleChange(boolean flag) {
        emit(EVENT_REQ_ROLE_CHANGE, flagJson(flag));
    }

    public void sendChatMessage(VVChatMsg msg) {
        emit(EVENT_CHAT, toJson(msg));
    }

    public void sendRouteMessage(VVRouteMsg msg) {
        emit(EVENT_ROUTE, toJson(msg));
    }

    /**
     * Tells the others about an uploaded file (json is the upload's JSON text).
     */
    public void sendAddFileMessage(String json) {
        try {
            // The text is parsed so that it goes out as a JSON object and not as a string; invalid
            // text is logged and nothing is sent.
            emit(EVENT_ADD_FILE, new JSONObject(json));
        } catch (JSONException e) {
            Logging.w(TAG, "addFile is not a JSON object: " + json);
        }
    }

    public void sendPPTMessage(VVPageMsg msg) {
        // Local state is updated first, so getPPTIndex shows the page even when the emit is
        // dropped for lack of a socket.
        pptIndex.put(msg.getId(), msg.getIndex());
        emit(EVENT_PPT, toJson(msg));
    }

    public void sendVideoMessage(VVPlayMsg msg) {
        emit(EVENT_VIDEO, toJson(msg));
    }

    public void sendDrawBoardMessage(VVPathMsg msg) {
        // Own strokes enter the history like received ones, so a board redrawn from
        // getDrawBoardHistory includes them.
        keepDrawHistory(msg);
        emit(EVENT_DRAW_PATH, toJson(msg));
    }

    public void sendDrawBoardIndex(VVDrawBoardIndex msg) {
        // The same local-first order as the ppt message, so getDrawBoardSetting shows the new
        // index at once.
        drawBoardSetting.setIndex(msg.getIndex());
        emit(EVENT_DRAW_INDEX, toJson(msg));
    }

    public void sendDrawBoardPages(VVDrawBoardPages msg) {
        drawBoardSetting.setPages(msg.getPages());
        emit(EVENT_DRAW_PAGES, toJson(msg));
    }

    private JSONObject flagJson(boolean flag) {
        JSONObject json = new JSONObject();
        try {
            json.put("flag", flag);
        } catch (JSONException e) {
            Logging.w(TAG, e.toString());
        }
        return json;
    }

    /**
     * Sent on the current socket (buffered until it connects); dropped when there is none.
     */
    private void emit(String event, JSONObject json) {
        Socket s = socket;
        // A null json comes from a failed toJson; like a missing socket, it is only logged.
        if (s == null || json == null) {
            Logging.w(TAG, "not in the room, " + event + " dropped");
            return;
        }
        s.emit(event, json);
    }

    private static JSONObject toJson(Object msg) {
        try {
            // Serialised with fastjson, then parsed again into the org.json object that socket.io
            // sends as an object.
            return new JSONObject(JSON.toJSONString(msg));
        } catch (JSONException e) {
            Logging.w(TAG, e.toString());
            return null;
        }
    }

    //------------------------stats------------------------

    private void startStats(final Socket s) {
        stopStats();
        if (s == null) {
            return;
        }
        // A daemon thread, so the timer never keeps the process alive; the first request goes 5 s
        // after joining and then every 5 s.
        statsTimer = new Timer("bradanex-stats", true);
        statsTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer thread and uses the captured socket rather than the field; the
                // request body is an empty object.
                s.emit(EVENT_STATS, new Object[]{new JSONObject()}, new Ack() {
                    @Override
                    public void call(final Object... args) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Dropped if the client was disposed or reconnected while the
                                // answer was on its way.
                                if (disposed || s != socket) {
                                    return;
                                }
                                // The answer is one array of per-peer entries, or one argument per peer.
                                JSONArray entries = new JSONArray();
                                // Example: one argument [{..},{..}] is used as it is; two
                                // arguments {..},{..} are gathered into a two-entry array;
                                // arguments that are not objects are skipped.
                                if (args.length == 1 && args[0] instanceof JSONArray) {
                                    entries = (JSONArray) args[0];
                                } else {
                                    for (Object arg : args) {
                                        if (arg instanceof JSONObject) {
                                            entries.put(arg);
                                        }
                                    }
                                }
                                // Copied into the ArrayList that the stats listener takes.
                                ArrayList<VVTransportInfo> stats = new ArrayList<>(
                                        JSON.parseArray(entries.toString(), VVTransportInfo.class));
                                tell(IVVListener.IVVStatsListener.class, l -> l.onRecTransportStats(stats));
                            }
                        });
                    }
                });
            }
        }, STATS_INTERVAL_MS, STATS_INTERVAL_MS);
    }

    private void stopStats() {
        if (statsTimer != null) {
            // cancel stops later runs; an Ack already sent can still answer, and the s != socket
            // check then drops it.
            statsTimer.cancel();
            statsTimer = null;
        }
    }

    //------------------------state------------------------

    /**
     * The page last shown of a file, 0 when none was.
     */
    public int getPPTIndex(String fileId) {
        Integer index = pptIndex.get(fileId);
        return index == null ? 0 : index;
    }

    public boolean isClassStarted() {
        return classStarted;
    }

    /**
     * Whether this peer may control the content: forced, by role (teacher, tutor) or granted.
     */
    public boolean getMineControlContentPermission() {
        // Any one of three is enough: forced by the app, a role that needs no grant, or the own id
        // in the grant set; the class state is not checked here.
        return forceAllPermissionGrant || !me.isNeedPermissionGrant() || contentControlGrants.contains(peerId);
    }

    public EglBase.Context getEglBaseContext() {
        return eglBase.getEglBaseContext();
    }

    /**
     * A peer of the room (this client's own user for its own id), or null.
     */
    public VVUser getVVUser(String userPeerId) {
        // peerId.equals accepts a null argument, which then goes to peers.get and yields null,
        // because peers never holds a null key.
        if (peerId.equals(userPeerId)) {
            return me;
        }
        return peers.get(userPeerId);
    }

    /**
     * A peer's camera track (the own one once published), or null.
     */
    public VideoTrack getVideoTrack(String trackPeerId) {
        return videoTracks.get(trackPeerId);
    }

    public String getScreenSharePeerId() {
        return screenSharePeerId;
    }

    public VideoTrack getScreenShareTrack(String sharePeerId) {
        return screenShareTracks.get(sharePeerId);
    }

    public VVDrawBoardSetting getDrawBoardSetting() {
        return drawBoardSetting;
    }

    /**
     * The strokes drawn on a board since it was last cleared.
     */
    public List<VVPathMsg> getDrawBoardHistory(String boardId) {
        List<VVPathMsg> history = drawHistory.get(boardId);
        // An unknown board gets a fresh empty list that is not stored; a known board's live list
        // is returned, so the caller sees strokes added to it later.
        return history == null ? new ArrayList<VVPathMsg>() : history;
    }

    private void keepDrawHistory(VVPathMsg msg) {
        if (msg == null) {
            return;
        }
        // A clear is not stored itself; it removes that board's strokes, or every board's when it
        // applies to all.
        if (msg.getActiontype() == VVPathMsg.ACTION_CLEAR) {
            if (msg.isDrawBoardApplyAll()) {
                drawHistory.clear();
            } else {
                drawHistory.remove(msg.getDrawBoardId());
            }
        } else if (msg.getDrawBoardId() != null) {
            List<VVPathMsg> history = drawHistory.get(msg.getDrawBoardId());
            if (history == null) {
                history = new ArrayList<>();
                drawHistory.put(msg.getDrawBoardId(), history);
            }
            history.add(msg);
        }
    }

    //------------------------helpers------------------------

    /**
     * A stroke's pos is a list of points, a shape's is {start, end}; a clear has none.
     */
    private static VVPathMsg parsePathMsg(JSONObject json) {
        Object pos = json.opt("pos");
        // The choice depends on the JSON type of pos; anything else, a missing pos included,
        // parses as the base VVPathMsg.
        Class<? extends VVPathMsg> type = pos instanceof JSONArray ? VVPathMsg.VVPathPenMSg.class
                : pos instanceof JSONObject ? VVPathMsg.VVPathRectMsg.class : VVPathMsg.class;
        return JSON.parseObject(json.toString(), type);
    }

    private static VVPeers parsePeers(JSONArray array) {
        // A missing array gives an empty peer list rather than null.
        List<VVUser> list = array == null ? new ArrayList<VVUser>() : JSON.parseArray(array.toString(), VVUser.class);
        return new VVPeers(list);
    }

    private static String encode(String value) {
        try {
            // Java always supports UTF-8, so the empty fallback is never reached.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    private void runOnMain(Runnable runnable) {
        // Already on the main thread, the runnable runs inline, so joinRoom called from the UI
        // connects before it returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
}
