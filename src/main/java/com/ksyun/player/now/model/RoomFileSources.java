/*
 * Response payload of ServerAPI.roomFiles: the room's file list plus two size counters, nowSize
 * and maxSize.
 */
package com.ksyun.player.now.model;

import java.util.List;

public class RoomFileSources {
    /**
     * Null when the payload carries no list.
     */
    private List<RoomFile> sources;
    private long nowSize;
    private long maxSize;

    public List<RoomFile> getSources() {
        return sources;
    }

    public void setSources(List<RoomFile> sources) {
        this.sources = sources;
    }

    public long getNowSize() {
        return nowSize;
    }

    public void setNowSize(long nowSize) {
        this.nowSize = nowSize;
    }

    public long getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(long maxSize) {
        this.maxSize = maxSize;
    }
}
