package com.ksyun.player.now.model;

/**
 * Envelope of every ServerAPI reply: {"code": 0, "message": "...", "data": ...}.
 */
public class BaseServerRes<T> {
    private int code;
    private String message;
    private T data;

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

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    /**
     * A code of 0 means the request succeeded; any other code comes with a message.
     */
    public boolean isSuccess() {
        return code == 0;
    }
}
