// Stand-in for the class room's signalling server (socket.io over Engine.IO 3, not the real service): keeps each
// room's peers, roles, class state, board, documents, permissions and media, relays what a peer sends to the others
// and answers Bradanex from that state.
package standin;

import com.bradanex.vvroom.modles.VVPathMsg;
import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Room signalling server. Query of a connecting peer: roomId, peerId, displayName, role, token.
 * Events and payloads are those of shared/DESIGN.md "Room signalling"; role "teacher" may run the class.
 */
public class RoomServer {

    static final List<String> ROLES = Arrays.asList("teacher", "tutor", "student", "visitor");
    private static final ObjectMapper JSON = new ObjectMapper();

    private final int requestedPort;
    private int port;
    private int peerLimit = 20;
    private SocketIOServer server;
    private final Map<String, Room> rooms = new HashMap<>();
    private final Map<UUID, Peer> peers = new HashMap<>();

    /** A class room: its peers in joining order and everything a joining peer is handed. */
    static class Room {
        final String id;
        final Map<UUID, Peer> peers = new LinkedHashMap<>();
        boolean classStarted;
        long classStartTime;
        final Map<String, Object> pptIndex = new LinkedHashMap<>();
        int pages = 1;
        int index;
        final Map<String, Object> orientations = new LinkedHashMap<>();
        final Map<String, List<Object>> drawHistory = new LinkedHashMap<>();
        final Set<String> contentControl = new LinkedHashSet<>();
        String screenSharePeerId;

        Room(String id) {
            this.id = id;
        }
    }

    /** A joined peer with its media state and what the server measured of its traffic. */
    static class Peer {
        final String peerId;
        final String displayName;
        String role;
        final Room room;
        final SocketIOClient client;
        boolean mediaKnown;
        boolean video;
        boolean audio;
        boolean screen;
        long messagesSent;
        long bytesSent;
        long messagesReceived;
        long bytesReceived;

        Peer(String peerId, String displayName, String role, Room room, SocketIOClient client) {
            this.peerId = peerId;
            this.displayName = displayName;
            this.role = role;
            this.room = room;
            this.client = client;
        }

        Map<String, Object> user() {
            Map<String, Object> user = new LinkedHashMap<>();
            user.put("peerId", peerId);
            user.put("displayName", displayName);
            user.put("role", role);
            return user;
        }

        Map<String, Object> media() {
            Map<String, Object> media = new LinkedHashMap<>();
            media.put("peerId", peerId);
            media.put("video", video);
            media.put("audio", audio);
            media.put("screen", screen);
            return media;
        }
    }

    /** A server on a free port of 127.0.0.1. */
    public RoomServer() {
        this(0);
    }

    /** A server on the given port of 127.0.0.1 (0: a free one). */
    public RoomServer(int port) {
        this.requestedPort = port;
    }

    /** How many peers one room holds (default 20); one more is answered `roomFull`. */
    public synchronized void setPeerLimit(int peerLimit) {
        this.peerLimit = peerLimit;
    }

    public synchronized void start() {
        if (server != null) {
            return;
        }
        port = requestedPort != 0 ? requestedPort : LiveImServer.freePort();
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.getSocketConfig().setReuseAddress(true);
        server = new SocketIOServer(config);
        server.addConnectListener(this::onConnect);
        server.addDisconnectListener(this::onDisconnect);
        for (String event : Arrays.asList("chat", "video", "addFile")) {
            on(event, (p, data, raw, ack) -> sendOthers(p, event, raw));
        }
        on("route", this::route);
        on("ppt", this::ppt);
        on("drawPath", this::drawPath);
        on("drawIndex", this::drawIndex);
        on("drawPages", this::drawPages);
        on("drawOri", this::drawOri);
        on("media", this::media);
        on("stats", this::stats);
        on("reqContentControl", (p, data, raw, ack) -> ask(p, data, "reqContentControl"));
        on("reqRoleChange", (p, data, raw, ack) -> ask(p, data, "reqRoleChange"));
        on("classStart", this::classStart);
        on("classOver", this::classOver);
        on("grantContentControl", this::grantContentControl);
        on("changeRole", this::changeRole);
        on("kick", this::kick);
        on("silence", this::silence);
        server.start();
    }

    public void stop() {
        SocketIOServer running;
        synchronized (this) {
            running = server;
            server = null;
        }
        // Stopped outside the lock: the server's threads take it while they close the connections.
        if (running != null) {
            running.stop();
        }
        synchronized (this) {
            peers.clear();
            rooms.clear();
        }
    }

    /** The port it listens on (after start()). */
    public synchronized int port() {
        return port;
    }

    interface Handler {
        void handle(Peer peer, Map<String, Object> data, Object raw, AckRequest ack);
    }

    /**
     * Registers an event; the handler runs under the server lock with the payload as a map (a JSON string payload
     * is read as the object it holds) and as it came, and the sender's traffic is counted.
     */
    private void on(String event, Handler handler) {
        server.addEventListener(event, Object.class, (SocketIOClient client, Object raw, AckRequest ack) -> {
            synchronized (RoomServer.this) {
                Peer peer = peers.get(client.getSessionId());
                if (peer == null) {
                    return;
                }
                peer.messagesSent++;
                peer.bytesSent += size(raw);
                handler.handle(peer, asMap(raw), raw, ack);
            }
        });
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object raw) {
        if (raw instanceof Map) {
            return (Map<String, Object>) raw;
        }
        if (raw instanceof String) {
            try {
                Object parsed = JSON.readValue((String) raw, Object.class);
                if (parsed instanceof Map) {
                    return (Map<String, Object>) parsed;
                }
            } catch (Exception e) {
                // not a JSON object: read as an empty one
            }
        }
        return new LinkedHashMap<>();
    }

    static long size(Object payload) {
        if (payload == null) {
            return 0;
        }
        try {
            return JSON.writeValueAsString(payload).getBytes(StandardCharsets.UTF_8).length;
        } catch (Exception e) {
            return 0;
        }
    }

    private synchronized void onConnect(SocketIOClient client) {
        String roomId = client.getHandshakeData().getSingleUrlParam("roomId");
        String peerId = client.getHandshakeData().getSingleUrlParam("peerId");
        String displayName = client.getHandshakeData().getSingleUrlParam("displayName");
        String role = client.getHandshakeData().getSingleUrlParam("role");
        if (roomId == null || roomId.isEmpty() || peerId == null || peerId.isEmpty()) {
            client.sendEvent("err", message("roomId and peerId are needed"));
            client.disconnect();
            return;
        }
        Room room = rooms.computeIfAbsent(roomId, Room::new);
        Peer old = find(room, peerId);
        if (old != null) {
            // the same peer connecting again: its earlier connection is gone
            leave(old);
            old.client.disconnect();
        }
        if (room.peers.size() >= peerLimit) {
            Map<String, Object> full = new LinkedHashMap<>();
            full.put("roomId", roomId);
            full.put("peerLimit", peerLimit);
            client.sendEvent("roomFull", full);
            client.disconnect();
            return;
        }
        Peer peer = new Peer(peerId, displayName == null ? "" : displayName, role == null ? "" : role, room, client);
        List<Object> others = new ArrayList<>();
        List<Object> media = new ArrayList<>();
        for (Peer p : room.peers.values()) {
            others.add(p.user());
            if (p.mediaKnown) {
                media.add(p.media());
            }
        }
        peers.put(client.getSessionId(), peer);
        room.peers.put(client.getSessionId(), peer);

        Map<String, Object> drawBoard = new LinkedHashMap<>();
        drawBoard.put("pages", room.pages);
        drawBoard.put("index", room.index);
        drawBoard.put("orientations", new LinkedHashMap<>(room.orientations));
        Map<String, Object> history = new LinkedHashMap<>();
        for (Map.Entry<String, List<Object>> board : room.drawHistory.entrySet()) {
            history.put(board.getKey(), new ArrayList<>(board.getValue()));
        }
        Map<String, Object> joined = new LinkedHashMap<>();
        joined.put("peers", others);
        joined.put("classStarted", room.classStarted);
        joined.put("classStartTime", room.classStartTime);
        joined.put("pptIndex", new LinkedHashMap<>(room.pptIndex));
        joined.put("drawBoard", drawBoard);
        joined.put("drawHistory", history);
        joined.put("contentControl", new ArrayList<>(room.contentControl));
        joined.put("screenSharePeerId", room.screenSharePeerId);
        joined.put("media", media);
        send(peer, "joined", joined);
        sendOthers(peer, "newPeer", peer.user());
    }

    private synchronized void onDisconnect(SocketIOClient client) {
        Peer peer = peers.get(client.getSessionId());
        if (peer != null) {
            leave(peer);
        }
    }

    /** Takes the peer out of its room; the others hear `peerClosed`. */
    private void leave(Peer peer) {
        peers.remove(peer.client.getSessionId());
        Room room = peer.room;
        room.peers.remove(peer.client.getSessionId());
        room.contentControl.remove(peer.peerId);
        if (peer.peerId.equals(room.screenSharePeerId)) {
            room.screenSharePeerId = null;
        }
        Map<String, Object> closed = new LinkedHashMap<>();
        closed.put("peerId", peer.peerId);
        sendRoom(room, "peerClosed", closed);
    }

    private static Peer find(Room room, String peerId) {
        for (Peer p : room.peers.values()) {
            if (p.peerId.equals(peerId)) {
                return p;
            }
        }
        return null;
    }

    private void route(Peer peer, Map<String, Object> data, Object raw, AckRequest ack) {
        Object url = data.get("url");
        if (url instanceof String && "/room/screenshare".equals(path((String) url))) {
            peer.room.screenSharePeerId = peer.peerId;
        }
        sendOthers(peer, "route", raw);
    }

    static String path(String url) {
        String path;
        try {
            path = new URI(url).getPath();
        } catch (Exception e) {
            path = url;
        }
        while (path != null && path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    private void ppt(Peer peer, Map<String, Object> data, Object raw, AckRequest ack) {
        if (data.get("id") != null && data.get("index") instanceof Number) {
            peer.room.pptIndex.put(String.valueOf(data.get("id")), data.get("index"));
        }
        sendOthers(peer, "ppt", raw);
    }

    private void drawPath(Peer peer, Map<String, Object> data, Object raw, AckRequest ack) {
        Room room = peer.room;
        Object board = data.get("drawBoardId");
        Object action = data.get("actiontype");
        if (action instanceof Number && ((Number) action).intValue() == VVPathMsg.ACTION_CLEAR) {
            if (Boolean.TRUE.equals(data.get("drawBoardApplyAll"))) {
                room.drawHistory.clear();
            } else if (board != null) {
                room.drawHistory.remove(String.valueOf(board));
            }
        } else if (board != null) {
            room.drawHistory.computeIfAbsent(String.valueOf(board), b -> new ArrayList<>()).add(data);
        }
        sendOthers(peer, "drawPath", raw);
    }

    private void drawIndex(Peer peer, Map<String, Object> data, Object raw, AckRequest ack) {
        if (data.get("index") instanceof Number) {
            peer.room.index = ((Number) data.get("index")).intValue();
        }
        sendOthers(peer, "drawIndex", raw);
    }

    private void drawPages(Peer peer, Map<String, Object> data, Object raw, AckRequest ack) {
        if (data.get("pages") instanceof Number) {
            peer.room.pages = ((Number) data.get("pages")).intValue();
        }
        sendOthers(peer, "drawPages", raw);
    }

    private void drawOri(Peer peer, Map<String, Object> data, Object raw, AckRequest ack) {
        if (data.get("id") != null) {
            peer.room.orientations.put(String.valueOf(data.get("id")), data.get("ori"));
        }
        sendOthers(peer, "drawOri", raw);
    }

    private void media(Peer peer, Map<String, Object> data, Object raw, AckRequest ack) {
        peer.mediaKnown = true;
        peer.video = Boolean.TRUE.equals(data.get("video"));
        peer.audio = Boolean.TRUE.equals(data.get("audio"));
        peer.screen = Boolean.TRUE.equals(data.get("screen"));
        if (peer.screen) {
            peer.room.screenSharePeerId = peer.peerId;
        } else if (peer.peerId.equals(peer.room.screenSharePeerId)) {
            peer.room.screenSharePeerId = null;
        }
        sendOthers(peer, "media", peer.media());
    }

    /** Answers (by ack, one JSON array) one VVTransportInfo per peer of the room. */
    private void stats(Peer peer, Map<String, Object> data, Object raw, AckRequest ack) {
        List<Object> infos = new ArrayList<>();
        for (Peer p : peer.room.peers.values()) {
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("peerId", p.peerId);
            info.put("messagesSent", p.messagesSent);
            info.put("messagesReceived", p.messagesReceived);
            info.put("bytesSent", p.bytesSent);
            info.put("bytesReceived", p.bytesReceived);
            info.put("video", p.video);
            info.put("audio", p.audio);
            info.put("screen", p.screen);
            infos.add(info);
        }
        if (ack.isAckRequested()) {
            ack.sendAckData((Object) infos);
            peer.messagesReceived++;
            peer.bytesReceived += size(infos);
        }
    }

    /** reqContentControl / reqRoleChange {flag}: everyone hears {peerId, name, flag}. */
    private void ask(Peer peer, Map<String, Object> data, String event) {
        Map<String, Object> msg = new LinkedHashMap<>();
        msg.put("peerId", peer.peerId);
        msg.put("name", peer.displayName);
        msg.put("flag", Boolean.TRUE.equals(data.get("flag")));
        sendRoom(peer.room, event, msg);
    }

    private void classStart(Peer peer, Map<String, Object> data, Object raw, AckRequest ack) {
        if (!teacher(peer, "classStart")) {
            return;
        }
        Room room = peer.room;
        if (!room.classStarted) {
            room.classStarted = true;
            room.classStartTime = System.currentTimeMillis();
        }
        List<Object> users = new ArrayList<>();
        for (Peer p : room.peers.values()) {
            users.add(p.user());
        }
        Map<String, Object> msg = new LinkedHashMap<>();
        msg.put("peers", users);
        msg.put("startTime", room.classStartTime);
        sendRoom(room, "classStart", msg);
    }

    private void classOver(Peer peer, Map<String, Object> data, Object raw, AckRequest ack) {
        if (!teacher(peer, "classOver")) {
            return;
        }
        Room room = peer.room;
        if (!room.classStarted) {
            err(peer, "classOver: the class is not running");
            return;
        }
        room.classStarted = false;
        room.classStartTime = 0;
        // the class is over: nobody publishes any more
        room.screenSharePeerId = null;
        for (Peer p : room.peers.values()) {
            p.mediaKnown = false;
            p.video = false;
            p.audio = false;
            p.screen = false;
        }
        sendRoom(room, "classOver", new LinkedHashMap<>());
    }

    private void grantContentControl(Peer peer, Map<String, Object> data, Object raw, AckRequest ack) {
        Peer target = target(peer, data, "grantContentControl");
        if (target == null) {
            return;
        }
        boolean flag = Boolean.TRUE.equals(data.get("flag"));
        if (flag) {
            peer.room.contentControl.add(target.peerId);
        } else {
            peer.room.contentControl.remove(target.peerId);
        }
        Map<String, Object> msg = new LinkedHashMap<>();
        msg.put("peerId", target.peerId);
        msg.put("name", target.displayName);
        msg.put("flag", flag);
        sendRoom(peer.room, "contentControl", msg);
    }

    private void changeRole(Peer peer, Map<String, Object> data, Object raw, AckRequest ack) {
        Peer target = target(peer, data, "changeRole");
        if (target == null) {
            return;
        }
        if (!ROLES.contains(data.get("role"))) {
            err(peer, "changeRole: role must be one of " + ROLES);
            return;
        }
        target.role = (String) data.get("role");
        sendRoom(peer.room, "roleChanged", target.user());
    }

    private void kick(Peer peer, Map<String, Object> data, Object raw, AckRequest ack) {
        Peer target = target(peer, data, "kick");
        if (target == null) {
            return;
        }
        Map<String, Object> msg = new LinkedHashMap<>();
        msg.put("peerId", target.peerId);
        send(target, "kickedOff", msg);
        leave(target);
        target.client.disconnect();
    }

    private void silence(Peer peer, Map<String, Object> data, Object raw, AckRequest ack) {
        Peer target = target(peer, data, "silence");
        if (target == null) {
            return;
        }
        Map<String, Object> msg = new LinkedHashMap<>();
        msg.put("peerId", target.peerId);
        // true allows, false silences; a kind the teacher left out stays as it is
        for (String kind : Arrays.asList("audio", "video")) {
            if (data.containsKey(kind)) {
                msg.put(kind, Boolean.TRUE.equals(data.get(kind)));
            }
        }
        send(target, "silence", msg);
    }

    /** The peer of the room named by data.peerId, when the sender is a teacher; else the sender hears `err`. */
    private Peer target(Peer peer, Map<String, Object> data, String event) {
        if (!teacher(peer, event)) {
            return null;
        }
        Peer target = data.get("peerId") == null ? null : find(peer.room, String.valueOf(data.get("peerId")));
        if (target == null) {
            err(peer, event + ": no peer " + data.get("peerId") + " in this room");
        }
        return target;
    }

    private boolean teacher(Peer peer, String event) {
        if (!"teacher".equals(peer.role)) {
            err(peer, event + ": only a teacher may do this");
            return false;
        }
        return true;
    }

    private static void err(Peer peer, String text) {
        send(peer, "err", message(text));
    }

    static Map<String, Object> message(String text) {
        Map<String, Object> err = new LinkedHashMap<>();
        err.put("message", text);
        return err;
    }

    private static void send(Peer peer, String event, Object payload) {
        peer.messagesReceived++;
        peer.bytesReceived += size(payload);
        peer.client.sendEvent(event, payload);
    }

    private static void sendRoom(Room room, String event, Object payload) {
        for (Peer p : room.peers.values()) {
            send(p, event, payload);
        }
    }

    private static void sendOthers(Peer peer, String event, Object payload) {
        for (Peer p : peer.room.peers.values()) {
            if (p != peer) {
                send(p, event, payload);
            }
        }
    }
}
