/*
 * Carries a play or pause of one file as an id, a method code and a point; isPlay and isStop read
 * the method code and are kept out of the serialized JSON.
 */
package com.bradanex.vvroom.modles;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * A play or pause of one room file's video or music, at a point in seconds.
 */
public class VVPlayMsg {
    private static final int METHOD_PLAY = 1;
    private static final int METHOD_PAUSE = 2;

    private String id;
    private int method;
    private float point;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getMethod() {
        return method;
    }

    public void setMethod(int method) {
        this.method = method;
    }

    public float getPoint() {
        return point;
    }

    public void setPoint(float point) {
        this.point = point;
    }

    @JSONField(serialize = false)
    public boolean isPlay() {
        // Any code other than 1 or 2, including the default 0 of a new message, makes both isPlay
        // and isStop false.
        return method == METHOD_PLAY;
    }

    @JSONField(serialize = false)
    public boolean isStop() {
        return method == METHOD_PAUSE;
    }
}
