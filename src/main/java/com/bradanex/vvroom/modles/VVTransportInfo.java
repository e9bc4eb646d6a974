/*
 * Holds one peer's traffic figures and media flags as a plain bean; every field starts at null,
 * zero or false and changes only through its setter, which checks neither range nor sign.
 */
package com.bradanex.vvroom.modles;

/**
 * What the room server has measured of one peer's traffic: the messages and bytes it sent to the
 * server and received from it, and its media state (camera, microphone, screen share).
 */
public class VVTransportInfo {
    /**
     * Names the peer these figures belong to; null until set.
     */
    private String peerId;
    /**
     * The four counters are longs, so totals past 2,147,483,647 still fit.
     */
    private long messagesSent;
    private long messagesReceived;
    private long bytesSent;
    private long bytesReceived;
    /**
     * Camera, microphone and screen flags are false until set.
     */
    private boolean video;
    private boolean audio;
    private boolean screen;

    public String getPeerId() {
        return peerId;
    }

    public void setPeerId(String peerId) {
        this.peerId = peerId;
    }

    public long getMessagesSent() {
        return messagesSent;
    }

    public void setMessagesSent(long messagesSent) {
        this.messagesSent = messagesSent;
    }

    public long getMessagesReceived() {
        return messagesReceived;
    }

    public void setMessagesReceived(long messagesReceived) {
        this.messagesReceived = messagesReceived;
    }

    public long getBytesSent() {
        return bytesSent;
    }

    public void setBytesSent(long bytesSent) {
        this.bytesSent = bytesSent;
    }

    public long getBytesReceived() {
        return bytesReceived;
    }

    public void setBytesReceived(long bytesReceived) {
        this.bytesReceived = bytesReceived;
    }

    public boolean isVideo() {
        return video;
    }

    public void setVideo(boolean video) {
        this.video = video;
    }

    public boolean isAudio() {
        return audio;
    }

    public void setAudio(boolean audio) {
        this.audio = audio;
    }

    public boolean isScreen() {
        return screen;
    }

    public void setScreen(boolean screen) {
        this.screen = screen;
    }
}
