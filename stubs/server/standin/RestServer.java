// Stand-in for the product's REST server (not the real server): login, room sources, source detail, upload and the files themselves, from state seeded by seed.json.
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves ServerAPI (shared/DESIGN.md "REST contract") on 127.0.0.1:
 * POST api/login, GET api/room/{id}/source, GET api/source/{id}, POST api/room/{id}/upload;
 * and the files: files/{id} (the file), files/{id}/pages/{n}.png (a page), live/{room}/stream.{ext},
 * live/{room}/cover.png, resources/ppt/ppt_{id}/ppt.html (an htmlppt file's slides, for VVHtmlPPTFragment).
 */
public class RestServer {
    private static final Pattern ROOM_SOURCE = Pattern.compile("/api/room/([^/]+)/source");
    private static final Pattern ROOM_UPLOAD = Pattern.compile("/api/room/([^/]+)/upload");
    private static final Pattern SOURCE = Pattern.compile("/api/source/([^/]+)");
    private static final Pattern FILE = Pattern.compile("/files/([^/]+)");
    private static final Pattern PAGE = Pattern.compile("/files/([^/]+)/pages/(\\d+)\\.png");
    private static final Pattern STREAM = Pattern.compile("/live/([^/]+)/stream\\.[a-z0-9]+");
    private static final Pattern COVER = Pattern.compile("/live/([^/]+)/cover\\.png");
    private static final Pattern HTML_PPT = Pattern.compile("/resources/ppt/ppt_([^/]+)/ppt\\.html");

    private final HttpServer http;
    private String signallingServer = "http://127.0.0.1";
    private long signallingPort = 8902;

    private final long maxSize;
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private final Map<String, StoredFile> files = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private long nextFileId;
    private long nextMemberId = 1;

    private static class Room {
        String id;
        String title;
        int roomType;
        String streamingFile;
        byte[] stream;
        String summery;
        String isAutoplay;
        final List<JSONObject> accounts = new ArrayList<>();
        final List<String> sources = new ArrayList<>();
    }

    private static class StoredFile {
        String id;
        String title;
        String mine;
        int pages;
        long size;
        byte[] content;
    }

    private static class Session {
        String roomId;
        String role;
    }

    /** port 0 picks a free port. The rooms, accounts and files come from seed.json on the class path. */
    public RestServer(int port) throws IOException {
        JSONObject seed = JSON.parseObject(new String(resource("/seed.json"), StandardCharsets.UTF_8));
        maxSize = seed.getLongValue("maxSize");
        long maxId = 0;
        for (Object o : seed.getJSONArray("files")) {
            JSONObject f = (JSONObject) o;
            StoredFile file = new StoredFile();
            file.id = f.getString("id");
            file.title = f.getString("title");
            file.mine = f.getString("mine");
            file.pages = f.getIntValue("pages");
            if (f.containsKey("file")) {
                file.content = resource("/files/" + f.getString("file"));
                file.size = file.content.length;
            } else {
                file.size = f.getLongValue("size");
            }
            files.put(file.id, file);
            maxId = Math.max(maxId, Long.parseLong(file.id));
        }
        nextFileId = maxId + 1;
        for (Object o : seed.getJSONArray("rooms")) {
            JSONObject r = (JSONObject) o;
            Room room = new Room();
            room.id = r.getString("id");
            room.title = r.getString("title");
            room.roomType = r.getIntValue("room_type");
            room.streamingFile = r.getString("streaming_file");
            if (room.streamingFile != null) {
                room.stream = resource("/files/" + room.streamingFile);
            }
            room.summery = r.getString("summery");
            room.isAutoplay = r.getString("is_autoplay");
            for (Object a : r.getJSONArray("accounts")) {
                room.accounts.add((JSONObject) a);
            }
            for (Object s : r.getJSONArray("sources")) {
                room.sources.add((String) s);
            }
            rooms.put(room.id, room);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
    }

    /** The room signalling server that login replies name in wss (e.g. "http://127.0.0.1", its port). */
    public synchronized void setSignalling(String server, long port) {
        signallingServer = server;
        signallingPort = port;
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    /** The root, "http://127.0.0.1:PORT/" (the vvroom.server setting). */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    private static byte[] resource(String path) throws IOException {
        InputStream in = RestServer.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException("not on the class path: " + path);
        }
        try {
            return readAll(in);
        } finally {
            in.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            Matcher m;
            if (path.equals("/api/login")) {
                if (!method.equals("POST")) {
                    send(ex, 405, "text/plain", "POST only".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                Map<String, String> form = parseQuery(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
                login(ex, form.get("room_id"), form.get("password"));
            } else if ((m = ROOM_SOURCE.matcher(path)).matches() && method.equals("GET")) {
                roomSources(ex, m.group(1), parseQuery(ex.getRequestURI().getRawQuery()).get("token"));
            } else if ((m = ROOM_UPLOAD.matcher(path)).matches() && method.equals("POST")) {
                upload(ex, m.group(1));
            } else if ((m = SOURCE.matcher(path)).matches() && method.equals("GET")) {
                sourceDetail(ex, m.group(1), parseQuery(ex.getRequestURI().getRawQuery()).get("token"));
            } else if ((m = PAGE.matcher(path)).matches() && method.equals("GET")) {
                StoredFile file = files.get(m.group(1));
                int index = Integer.parseInt(m.group(2));
                if (file == null || index >= file.pages) {
                    notFound(ex);
                } else {
                    send(ex, 200, "image/png", RestPng.page(file.id, index + 1));
                }
            } else if ((m = FILE.matcher(path)).matches() && method.equals("GET")) {
                StoredFile file = files.get(m.group(1));
                if (file == null || file.content == null) {
                    notFound(ex);
                } else {
                    send(ex, 200, contentType(file.mine), file.content);
                }
            } else if ((m = STREAM.matcher(path)).matches() && method.equals("GET")) {
                Room room = rooms.get(m.group(1));
                if (room == null || room.stream == null) {
                    notFound(ex);
                } else {
                    send(ex, 200, contentType(extension(room.streamingFile)), room.stream);
                }
            } else if ((m = COVER.matcher(path)).matches() && method.equals("GET")) {
                Room room = rooms.get(m.group(1));
                if (room == null || room.stream == null) {
                    notFound(ex);
                } else {
                    send(ex, 200, "image/png", RestPng.page(room.id, 0));
                }
            } else if ((m = HTML_PPT.matcher(path)).matches() && method.equals("GET")) {
                StoredFile file = files.get(m.group(1));
                if (file == null || !"htmlppt".equals(file.mine)) {
                    notFound(ex);
                } else {
                    send(ex, 200, "text/html; charset=utf-8", htmlPpt(file).getBytes(StandardCharsets.UTF_8));
                }
            } else {
                notFound(ex);
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void login(HttpExchange ex, String roomId, String password) throws IOException {
        Room room = roomId == null ? null : rooms.get(roomId);
        if (room == null) {
            reply(ex, 1, "Room " + roomId + " does not exist", null);
            return;
        }
        JSONObject account = null;
        for (JSONObject a : room.accounts) {
            if (a.getString("password").equals(password)) {
                account = a;
            }
        }
        if (account == null) {
            reply(ex, 2, "Wrong password for room " + roomId, null);
            return;
        }
        Session session = new Session();
        session.roomId = room.id;
        session.role = account.getString("role");
        String token = UUID.randomUUID().toString();
        sessions.put(token, session);

        JSONObject wss = new JSONObject();
        wss.put("server", signallingServer);
        wss.put("port", signallingPort);
        JSONObject data = new JSONObject(true);
        data.put("display_name", account.getString("display_name"));
        data.put("role", session.role);
        data.put("token", token);
        data.put("member_id", String.valueOf(nextMemberId++));
        data.put("wss", wss);
        data.put("room_type", room.roomType);
        data.put("title", room.title);
        if (room.stream != null) {
            data.put("streaming_url", url() + "live/" + room.id + "/stream." + extension(room.streamingFile));
            data.put("cover", url() + "live/" + room.id + "/cover.png");
            data.put("summery", room.summery);
            data.put("is_autoplay", room.isAutoplay);
        }
        reply(ex, 0, "ok", data);
    }

    private void roomSources(HttpExchange ex, String roomId, String token) throws IOException {
        Session session = token == null ? null : sessions.get(token);
        if (session == null) {
            reply(ex, 401, "Invalid token", null);
            return;
        }
        Room room = rooms.get(roomId);
        if (room == null || !room.id.equals(session.roomId)) {
            reply(ex, 403, "The token is not for room " + roomId, null);
            return;
        }
        JSONArray sources = new JSONArray();
        long nowSize = 0;
        for (String id : room.sources) {
            StoredFile file = files.get(id);
            sources.add(roomFile(file));
            nowSize += file.size;
        }
        JSONObject data = new JSONObject(true);
        data.put("sources", sources);
        data.put("nowSize", nowSize);
        data.put("maxSize", maxSize);
        reply(ex, 0, "ok", data);
    }

    private void sourceDetail(HttpExchange ex, String fileId, String token) throws IOException {
        Session session = token == null ? null : sessions.get(token);
        if (session == null) {
            reply(ex, 401, "Invalid token", null);
            return;
        }
        StoredFile file = files.get(fileId);
        if (file == null || !rooms.get(session.roomId).sources.contains(fileId)) {
            reply(ex, 404, "No source " + fileId + " in this room", null);
            return;
        }
        JSONArray imgs = new JSONArray();
        for (String page : pages(file)) {
            JSONObject img = new JSONObject();
            img.put("location", page);
            imgs.add(img);
        }
        JSONObject data = new JSONObject(true);
        if ("htmlppt".equals(file.mine)) {
            data.put("location", url() + "resources/ppt/ppt_" + file.id + "/ppt.html");
        } else if (file.content != null) {
            data.put("location", url() + "files/" + file.id);
        }
        data.put("imgs", imgs);
        reply(ex, 0, "ok", data);
    }

    private void upload(HttpExchange ex, String roomId) throws IOException {
        Room room = rooms.get(roomId);
        if (room == null) {
            reply(ex, 1, "Room " + roomId + " does not exist", null);
            return;
        }
        List<RestMultipart> parts = RestMultipart.parse(ex.getRequestHeaders().getFirst("Content-Type"),
                readAll(ex.getRequestBody()));
        StoredFile last = null;
        for (RestMultipart part : parts) {
            if (!"file".equals(part.name) || part.filename == null) {
                continue;
            }
            StoredFile file = new StoredFile();
            file.id = String.valueOf(nextFileId++);
            file.title = part.filename;
            file.mine = extension(part.filename);
            file.content = part.data;
            file.size = part.data.length;
            files.put(file.id, file);
            room.sources.add(file.id);
            last = file;
        }
        if (last == null) {
            reply(ex, 3, "No \"file\" part in the upload", null);
            return;
        }
        reply(ex, 0, "ok", roomFile(last));
    }

    /** A document has its drawn pages; an image is its own one page; other files have none. */
    private List<String> pages(StoredFile file) {
        List<String> pages = new ArrayList<>();
        for (int i = 0; i < file.pages; i++) {
            pages.add(url() + "files/" + file.id + "/pages/" + i + ".png");
        }
        boolean image = "png".equals(file.mine) || "jpg".equals(file.mine) || "gif".equals(file.mine);
        if (file.pages == 0 && image && file.content != null) {
            pages.add(url() + "files/" + file.id);
        }
        return pages;
    }

    private static JSONObject roomFile(StoredFile file) {
        JSONObject o = new JSONObject(true);
        o.put("id", file.id);
        o.put("title", file.title);
        o.put("mine", file.mine);
        return o;
    }

    private String htmlPpt(StoredFile file) {
        StringBuilder html = new StringBuilder();
        html.append("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">")
                .append("<meta name=\"viewport\" content=\"width=device-width\"><title>")
                .append(escape(file.title)).append("</title><style>")
                .append("body{margin:0;background:#222}img{display:none;width:100%}img.on{display:block}")
                .append("</style></head><body>\n");
        List<String> pages = pages(file);
        for (int i = 0; i < pages.size(); i++) {
            html.append("<img class=\"slide").append(i == 0 ? " on" : "").append("\" src=\"")
                    .append(pages.get(i)).append("\">\n");
        }
        html.append("<script>var s=document.querySelectorAll('.slide'),i=0;")
                .append("document.body.onclick=function(){s[i].className='slide';i=(i+1)%s.length;s[i].className='slide on';};")
                .append("</script>\n</body></html>\n");
        return html.toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private static String contentType(String mine) {
        switch (mine) {
            case "png": return "image/png";
            case "jpg": return "image/jpeg";
            case "gif": return "image/gif";
            case "mp4": return "video/mp4";
            case "webm": return "video/webm";
            case "mp3": return "audio/mpeg";
            case "pdf": return "application/pdf";
            default: return "application/octet-stream";
        }
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> map = new HashMap<>();
        if (query == null || query.isEmpty()) {
            return map;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private void reply(HttpExchange ex, int code, String message, Object data) throws IOException {
        JSONObject res = new JSONObject(true);
        res.put("code", code);
        res.put("message", message);
        res.put("data", data);
        send(ex, 200, "application/json; charset=utf-8", res.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private static void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
        }
    }
}
