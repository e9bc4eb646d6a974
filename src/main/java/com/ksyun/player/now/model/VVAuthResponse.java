/*
 * Login result for a room. It extends VVUser with the stream URLs, token, WebSocket server, room
 * type and display details. The setters for title, cover, summery, is_autoplay and streaming_url
 * also copy each value into the LiveLoginedDetailBean singleton, so that shared state changes on
 * every call to them. The static getters expose fixed key and cache names.
 */
package com.ksyun.player.now.model;

import com.bradanex.vvroom.modles.VVUser;

public class VVAuthResponse extends VVUser{
    private String summery;
    private String is_autoplay;
    private static final String KEY_TOKEN_ID ="token_id";
    private static final String USER_DISPLAY_NAME ="display_name";
    private static final String USER_CACHE_NAME ="bradanex_rrom";
    private int room_type;
    private String streaming_url;
    /**
     * Kept separately from memberId; neither setter touches the other field.
     */
    private String membeId;
    private String memberId;
    private String title;
    private String cover;
    private String token;
    private String ingest_url;
    private WSServer wss;
    private String role;

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        // The singleton is updated before this object, so both hold the same value after the call.
        LiveLoginedDetailBean.getInstance().setCover(cover);
        this.cover = cover;
    }

    public String getMembeId() {
        return membeId;
    }

    public void setMembeId(String membeId) {
        this.membeId = membeId;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    @Override
    public String getRole() {
        return super.getRole();
    }
    @Override
    public void setRole(String role) {
        // An empty string is ignored and keeps the inherited role. Null is not equal to "", so
        // null is passed on to the parent.
        if (!"".equals(role)) {
                    super.setRole(role);
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        // Feeds the singleton's liveTitle.
        LiveLoginedDetailBean.getInstance().setLiveTitle(title);
        this.title = title;
    }

    public String getSummery() {
        return summery;
    }

    public void setSummery(String summery) {
        // Stored in the singleton as detailContent.
        LiveLoginedDetailBean.getInstance().setDetailContent(summery);
        this.summery = summery;
    }

    public int getRoom_type() {
        return room_type;
    }

    public void setRoom_type(int room_type) {
        this.room_type = room_type;
    }

    public String getIs_autoplay() {
        return is_autoplay;
    }

    public void setIs_autoplay(String is_autoplay) {
        // Feeds the singleton's autoPlay.
        LiveLoginedDetailBean.getInstance().setAutoPlay(is_autoplay);

        this.is_autoplay = is_autoplay;
    }

    public String getStreaming_url() {
        return streaming_url;
    }

    public void setStreaming_url(String streaming_url) {
        // Stored in the singleton as playingUrl.
        LiveLoginedDetailBean.getInstance().setPlayingUrl(streaming_url);
        this.streaming_url = streaming_url;
    }

    public String getIngest_url() {
        return ingest_url;
    }

    public void setIngest_url(String ingest_url) {
        this.ingest_url = ingest_url;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public WSServer getWss() {
        return wss;
    }

    public void setWss(WSServer wss) {
        this.wss = wss;
    }

    @Override
    public void setDisplayName(String displayName) {
        // As with setRole, an empty name leaves the current one unchanged, while null is still
        // passed on.
        if (!"".equals(displayName)) {
            super.setDisplayName(displayName);
        }

    }

    public static String getKeyTokenId() {
        return KEY_TOKEN_ID;
    }

    public static String getUserCacheName() {
        return USER_CACHE_NAME;
    }

    public static String getUserDisplayName() {
        return USER_DISPLAY_NAME;
    }
}
