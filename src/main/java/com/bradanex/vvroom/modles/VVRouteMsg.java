/*
 * Sorts a route by the path of its url: path() parses the url and drops trailing slashes, and each
 * check compares that path either exactly (room, canvas, screen share) or as a prefix that must be
 * followed by a non-empty id. The query string plays no part in any check. The parsed Uri and
 * every check are left out of serialization, so only url is written.
 */
package com.bradanex.vvroom.modles;

import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Where the room's content area points. The url's path names the content, e.g. /room (nothing),
 * /room/canvas, /room/ppt/{fileId}, /room/video/{fileId}?method=1, /room/peer/{peerId}.
 */
public class VVRouteMsg {
    private static final String ROOM = "/room";
    private static final String CANVAS = "/room/canvas";
    private static final String PPT = "/room/ppt/";
    private static final String IMAGE = "/room/image/";
    private static final String HTML_PPT = "/room/htmlppt/";
    private static final String VIDEO = "/room/video/";
    private static final String MUSIC = "/room/music/";
    private static final String SCREEN_SHARE = "/room/screenshare";
    private static final String CONTENT_PEER = "/room/peer/";

    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @JSONField(serialize = false)
    public Uri getUri() {
        return url == null ? null : Uri.parse(url);
    }

    private String path() {
        Uri uri = getUri();
        // A null url or a url with no path yields the empty string, so every check then answers
        // false.
        if (uri == null || uri.getPath() == null) {
            return "";
        }
        String path = uri.getPath();
        // "/room/canvas/" names the same content as "/room/canvas".
        while (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    /**
     * For /room/ppt/42 and the prefix /room/ppt/ the rest is 42, so true; /room/ppt/ trims to
     * /room/ppt, which lacks the prefix, so false.
     */
    private boolean hasId(String prefix) {
        String path = path();
        return path.startsWith(prefix) && !TextUtils.isEmpty(path.substring(prefix.length()));
    }

    @JSONField(serialize = false)
    public boolean isRoomRoute() {
        return ROOM.equals(path());
    }

    @JSONField(serialize = false)
    public boolean isCanvasRoute() {
        return CANVAS.equals(path());
    }

    @JSONField(serialize = false)
    public boolean isPPTRoute() {
        return hasId(PPT);
    }

    @JSONField(serialize = false)
    public boolean isImageRoute() {
        return hasId(IMAGE);
    }

    @JSONField(serialize = false)
    public boolean isHTMLPPTRoute() {
        return hasId(HTML_PPT);
    }

    @JSONField(serialize = false)
    public boolean isVideoRoute() {
        return hasId(VIDEO);
    }

    @JSONField(serialize = false)
    public boolean isMusicRoute() {
        return hasId(MUSIC);
    }

    @JSONField(serialize = false)
    public boolean isScreenShare() {
        return SCREEN_SHARE.equals(path());
    }

    @JSONField(serialize = false)
    public boolean isContentPeer() {
        return hasId(CONTENT_PEER);
    }
}
