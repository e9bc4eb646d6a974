package testing;

import io.socket.client.IO;
import io.socket.client.Socket;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Another member of a room, outside the app: a socket.io client of its own (e.g. the teacher) that
 * records every event it hears.
 */
public class Peer {
    public final Socket socket;
    public final List<String> heard = new CopyOnWriteArrayList<>();
    public final List<JSONObject> payloads = new CopyOnWriteArrayList<>();

    public Peer(String url, Map<String, String> query, String... events) throws Exception {
        StringBuilder q = new StringBuilder();
        for (Map.Entry<String, String> e : query.entrySet()) {
            q.append(q.length() == 0 ? "" : "&").append(e.getKey()).append('=')
                    .append(java.net.URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        IO.Options options = new IO.Options();
        options.forceNew = true;
        options.reconnection = false;
        options.query = q.toString();
        options.transports = new String[]{io.socket.engineio.client.transports.WebSocket.NAME};
        // A client of its own: OkHttp lets 5 calls run per host, and each open websocket holds one.
        okhttp3.OkHttpClient client = new okhttp3.OkHttpClient();
        options.callFactory = client;
        options.webSocketFactory = client;
        socket = IO.socket(url, options);
        for (String event : events) {
            socket.on(event, args -> {
                synchronized (this) {
                    payloads.add(args.length > 0 && args[0] instanceof JSONObject ? (JSONObject) args[0] : new JSONObject());
                    heard.add(event);
                }
            });
        }
        socket.connect();
    }

    /** The room server's member: query roomId, peerId, displayName, role, token. */
    public static Peer inRoom(int port, String roomId, String peerId, String role, String... events) throws Exception {
        return new Peer("http://127.0.0.1:" + port, Map.of("roomId", roomId, "peerId", peerId,
                "displayName", peerId, "role", role, "token", "t"), events);
    }

    public Peer emit(String event, JSONObject payload) {
        socket.emit(event, payload);
        return this;
    }

    /** The last payload heard for the event, or null. */
    public synchronized JSONObject last(String event) {
        for (int i = heard.size() - 1; i >= 0; i--) {
            if (heard.get(i).equals(event)) {
                return payloads.get(i);
            }
        }
        return null;
    }

    public void close() {
        socket.disconnect();
        socket.close();
    }
}
