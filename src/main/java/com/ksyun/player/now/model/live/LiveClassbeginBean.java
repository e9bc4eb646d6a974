/*
 * Holds the class-begin event payload: whether the room has started, whether playback should start
 * automatically, and the room's start duration, filled from server JSON and read by the socket
 * proxy.
 */
package com.ksyun.player.now.model.live;

public class LiveClassbeginBean {

    boolean isAutoPlay;
    boolean roomStart;
    long roomStartDuration;

    public boolean isRoomStart() {
        return roomStart;
    }

    public void setRoomStart(boolean roomStart) {
        this.roomStart = roomStart;
    }

    public boolean isAutoPlay() {
        return isAutoPlay;
    }

    public void setAutoPlay(boolean autoPlay) {
        isAutoPlay = autoPlay;
    }

    public long getRoomStartDuration() {
        return roomStartDuration;
    }

    public void setRoomStartDuration(long roomStartDuration) {
        this.roomStartDuration = roomStartDuration;
    }

}
