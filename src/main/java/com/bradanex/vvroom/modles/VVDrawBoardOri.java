package com.bradanex.vvroom.modles;

/**
 * The orientation of one draw board (id is the board id).
 */
public class VVDrawBoardOri {
    private String id;
    private String ori;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOri() {
        return ori;
    }

    public void setOri(String ori) {
        this.ori = ori;
    }
}
