package com.bradanex.vvroom.modles;

/**
 * The white board page shown in the room.
 */
public class VVDrawBoardIndex {
    private int index;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
