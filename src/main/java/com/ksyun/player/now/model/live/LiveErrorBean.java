package com.ksyun.player.now.model.live;

/**
 * Payload of the "err" socket event, sent when the server refuses an event or cannot read it.
 */
public class LiveErrorBean {

    int code;

    String message;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "LiveErrorBean{" +
                "code=" + code +
                ", message='" + message + '\'' +
                '}';
    }
}
