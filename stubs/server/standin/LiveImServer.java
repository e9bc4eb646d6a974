// Stand-in for the live room's IM server (socket.io over Engine.IO 3, not the real service): keeps each live
// room's members, class state and chat muting, and answers LiveBradanex/LiveBradanexProxy from that state.
package standin;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Live IM server. Query of a connecting member: roomId, passwd, displayName, accessToken, role.
 * Events and payloads are those of shared/DESIGN.md "Live IM"; role "teacher" may run the class.
 */
public class LiveImServer {

    static final int ERR_MALFORMED = 400;
    static final int ERR_REFUSED = 403;
    static final int ERR_NOT_FOUND = 404;
    static final int ERR_STATE = 409;

    private final int requestedPort;
    private int port;
    private SocketIOServer server;
    private int memberSeq;
    private final Map<String, Room> rooms = new HashMap<>();
    private final Map<UUID, Member> members = new HashMap<>();

    /** A live room: its class state, its members in joining order and the member ids whose chat is disabled. */
    static class Room {
        final String id;
        boolean started;
        long startTime;
        boolean autoPlay;
        final Map<UUID, Member> members = new LinkedHashMap<>();
        final Set<String> chatDisabled = new HashSet<>();

        Room(String id) {
            this.id = id;
        }
    }

    static class Member {
        final String memberId;
        final String displayName;
        final String role;
        final Room room;
        final SocketIOClient client;

        Member(String memberId, String displayName, String role, Room room, SocketIOClient client) {
            this.memberId = memberId;
            this.displayName = displayName;
            this.role = role;
            this.room = room;
            this.client = client;
        }

        boolean isTeacher() {
            return "teacher".equals(role);
        }

        Map<String, Object> info() {
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("memberId", memberId);
            info.put("displayName", displayName);
            return info;
        }
    }

    /** A server on a free port of 127.0.0.1. */
    public LiveImServer() {
        this(0);
    }

    /** A server on the given port of 127.0.0.1 (0: a free one). */
    public LiveImServer(int port) {
        this.requestedPort = port;
    }

    public synchronized void start() {
        if (server != null) {
            return;
        }
        port = requestedPort != 0 ? requestedPort : freePort();
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.getSocketConfig().setReuseAddress(true);
        server = new SocketIOServer(config);
        server.addConnectListener(this::onConnect);
        server.addDisconnectListener(this::onDisconnect);
        on("chatMessage", this::chatMessage);
        on("typing", this::typing);
        on("classbegin", this::classbegin);
        on("classend", this::classend);
        on("kickmember", this::kickmember);
        on("disablechat", (m, d) -> chatSwitch(m, d, "disablechat"));
        on("enablechat", (m, d) -> chatSwitch(m, d, "enablechat"));
        on("coursewarechange", this::coursewarechange);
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
            members.clear();
            rooms.clear();
        }
    }

    /** The port it listens on (after start()). */
    public synchronized int port() {
        return port;
    }

    static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    interface Handler {
        void handle(Member member, Map<String, Object> data);
    }

    /** Registers an event whose payload must be a JSON object (or nothing); the handler runs under the server lock. */
    private void on(String event, Handler handler) {
        server.addEventListener(event, Object.class, (SocketIOClient client, Object data, AckRequest ack) -> {
            synchronized (LiveImServer.this) {
                Member member = members.get(client.getSessionId());
                if (member == null) {
                    return;
                }
                if (data != null && !(data instanceof Map)) {
                    err(member.client, ERR_MALFORMED, event + ": the payload must be a JSON object");
                    return;
                }
                @SuppressWarnings("unchecked")
                Map<String, Object> map = data == null ? new LinkedHashMap<>() : (Map<String, Object>) data;
                handler.handle(member, map);
            }
        });
    }

    private synchronized void onConnect(SocketIOClient client) {
        String roomId = client.getHandshakeData().getSingleUrlParam("roomId");
        String displayName = client.getHandshakeData().getSingleUrlParam("displayName");
        String role = client.getHandshakeData().getSingleUrlParam("role");
        if (roomId == null || roomId.isEmpty()) {
            err(client, ERR_MALFORMED, "roomId is missing");
            client.disconnect();
            return;
        }
        Room room = rooms.computeIfAbsent(roomId, Room::new);
        Member member = new Member(String.valueOf(++memberSeq), displayName == null ? "" : displayName,
                role == null ? "" : role, room, client);
        members.put(client.getSessionId(), member);
        room.members.put(client.getSessionId(), member);

        List<Object> memberList = new ArrayList<>();
        for (Member m : room.members.values()) {
            memberList.add(m.info());
        }
        Map<String, Object> logined = new LinkedHashMap<>();
        logined.put("roomStart", room.started);
        logined.put("roomStartDuration", duration(room));
        logined.put("isAutoPlay", room.autoPlay);
        logined.put("roomNumber", room.members.size());
        logined.put("memberInfo", member.info());
        logined.put("memberList", memberList);
        client.sendEvent("logined", logined);

        Map<String, Object> join = new LinkedHashMap<>();
        join.put("memberInfo", member.info());
        sendOthers(member, "memberJoin", join);
    }

    private synchronized void onDisconnect(SocketIOClient client) {
        Member member = members.remove(client.getSessionId());
        if (member != null) {
            leave(member);
        }
    }

    private void leave(Member member) {
        member.room.members.remove(member.client.getSessionId());
        member.room.chatDisabled.remove(member.memberId);
        Map<String, Object> left = new LinkedHashMap<>();
        left.put("memberInfo", member.info());
        sendRoom(member.room, "memberLeft", left);
    }

    private void chatMessage(Member member, Map<String, Object> data) {
        if (!(data.get("message") instanceof String)) {
            err(member.client, ERR_MALFORMED, "chatMessage: message is missing");
            return;
        }
        if (member.room.chatDisabled.contains(member.memberId)) {
            err(member.client, ERR_REFUSED, "chatMessage: chat is disabled for this member");
            return;
        }
        Map<String, Object> msg = new LinkedHashMap<>(data);
        msg.putIfAbsent("type", "txt");
        msg.put("memberId", member.memberId);
        msg.put("displayName", member.displayName);
        sendRoom(member.room, "chatMessage", msg);
    }

    private void typing(Member member, Map<String, Object> data) {
        Map<String, Object> msg = new LinkedHashMap<>(data);
        msg.put("memberId", member.memberId);
        msg.put("displayName", member.displayName);
        sendRoom(member.room, "typing", msg);
    }

    private void classbegin(Member member, Map<String, Object> data) {
        if (!teacher(member, "classbegin")) {
            return;
        }
        Object start = data.get("roomStart");
        Object autoPlay = data.get("isAutoPlay");
        Object duration = data.get("roomStartDuration");
        if ((start != null && !Boolean.TRUE.equals(start)) || (autoPlay != null && !(autoPlay instanceof Boolean))
                || (duration != null && !(duration instanceof Number))) {
            err(member.client, ERR_MALFORMED, "classbegin: expects {roomStart: true, isAutoPlay, roomStartDuration}");
            return;
        }
        Room room = member.room;
        long now = System.currentTimeMillis();
        if (duration != null) {
            room.startTime = now - ((Number) duration).longValue();
        } else if (!room.started) {
            room.startTime = now;
        }
        room.started = true;
        if (autoPlay != null) {
            room.autoPlay = (Boolean) autoPlay;
        }
        Map<String, Object> begin = new LinkedHashMap<>();
        begin.put("roomStart", true);
        begin.put("isAutoPlay", room.autoPlay);
        begin.put("roomStartDuration", duration(room));
        sendRoom(room, "classbegin", begin);
    }

    private void classend(Member member, Map<String, Object> data) {
        if (!teacher(member, "classend")) {
            return;
        }
        Room room = member.room;
        if (!room.started) {
            err(member.client, ERR_STATE, "classend: the class is not running");
            return;
        }
        Map<String, Object> end = new LinkedHashMap<>();
        end.put("roomStart", false);
        end.put("roomStartDuration", duration(room));
        room.started = false;
        room.startTime = 0;
        sendRoom(room, "classend", end);
    }

    private void kickmember(Member member, Map<String, Object> data) {
        if (!teacher(member, "kickmember")) {
            return;
        }
        Object id = data.get("membeId");
        if (!(id instanceof String) && !(id instanceof Number)) {
            err(member.client, ERR_MALFORMED, "kickmember: membeId is missing");
            return;
        }
        Member target = null;
        for (Member m : member.room.members.values()) {
            if (m.memberId.equals(String.valueOf(id))) {
                target = m;
            }
        }
        if (target == null) {
            err(member.client, ERR_NOT_FOUND, "kickmember: no member " + id + " in this room");
            return;
        }
        Map<String, Object> kick = new LinkedHashMap<>();
        kick.put("membeId", target.memberId);
        sendRoom(member.room, "kickmember", kick);
        members.remove(target.client.getSessionId());
        leave(target);
        target.client.disconnect();
    }

    /** disablechat / enablechat {type 0 everyone | 1 listed, users}: updates the room's muted member ids. */
    private void chatSwitch(Member member, Map<String, Object> data, String event) {
        if (!teacher(member, event)) {
            return;
        }
        Object type = data.get("type");
        Object users = data.get("users");
        boolean listed = Integer.valueOf(1).equals(type);
        if (!Integer.valueOf(0).equals(type) && !listed) {
            err(member.client, ERR_MALFORMED, event + ": type must be 0 (everyone) or 1 (listed users)");
            return;
        }
        List<String> ids = new ArrayList<>();
        if (users instanceof List) {
            for (Object user : (List<?>) users) {
                ids.add(String.valueOf(user));
            }
        } else if (listed) {
            err(member.client, ERR_MALFORMED, event + ": type 1 needs a users list");
            return;
        }
        Room room = member.room;
        boolean disable = "disablechat".equals(event);
        if (listed) {
            for (String id : ids) {
                if (disable) {
                    room.chatDisabled.add(id);
                } else {
                    room.chatDisabled.remove(id);
                }
            }
        } else if (disable) {
            for (Member m : room.members.values()) {
                if (!m.isTeacher()) {
                    room.chatDisabled.add(m.memberId);
                }
            }
        } else {
            room.chatDisabled.clear();
        }
        Map<String, Object> msg = new LinkedHashMap<>();
        msg.put("type", type);
        msg.put("users", ids);
        sendRoom(room, event, msg);
    }

    private void coursewarechange(Member member, Map<String, Object> data) {
        if (!teacher(member, "coursewarechange")) {
            return;
        }
        Object type = data.get("type");
        Object file = data.get("data");
        Object id = file instanceof Map ? ((Map<?, ?>) file).get("id") : null;
        if ((!Integer.valueOf(0).equals(type) && !Integer.valueOf(1).equals(type))
                || !(id instanceof Integer || (id instanceof String && ((String) id).matches("\\d{1,9}")))) {
            err(member.client, ERR_MALFORMED,
                    "coursewarechange: expects {type 0 removed | 1 added, data {id (int), title, mime, ext}}");
            return;
        }
        Map<?, ?> in = (Map<?, ?>) file;
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", Integer.valueOf(String.valueOf(id)));
        if (Integer.valueOf(1).equals(type)) {
            out.put("title", in.get("title"));
            out.put("mime", in.get("mime"));
            out.put("ext", in.get("ext"));
        }
        Map<String, Object> msg = new LinkedHashMap<>();
        msg.put("type", type);
        msg.put("data", out);
        sendRoom(member.room, "coursewarechange", msg);
    }

    private boolean teacher(Member member, String event) {
        if (!member.isTeacher()) {
            err(member.client, ERR_REFUSED, event + ": only a teacher may do this");
            return false;
        }
        return true;
    }

    private static long duration(Room room) {
        return room.started ? System.currentTimeMillis() - room.startTime : 0;
    }

    private static void err(SocketIOClient client, int code, String message) {
        Map<String, Object> err = new LinkedHashMap<>();
        err.put("code", code);
        err.put("message", message);
        client.sendEvent("err", err);
    }

    private static void sendRoom(Room room, String event, Object payload) {
        for (Member m : room.members.values()) {
            m.client.sendEvent(event, payload);
        }
    }

    private static void sendOthers(Member member, String event, Object payload) {
        for (Member m : member.room.members.values()) {
            if (m != member) {
                m.client.sendEvent(event, payload);
            }
        }
    }
}
