package com.bradanex.vvroom.modles;

/**
 * The page shown of one room file (a document's page images).
 */
public class VVPageMsg {
    private String id;
    private int index;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
