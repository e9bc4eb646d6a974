package com.bradanex.vvroom.modles;

/**
 * The two corners (or ends) of a shape: line, arrow, rectangle or circle.
 */
public class VVRect {
    private VVPoint start;
    private VVPoint end;

    public VVPoint getStart() {
        return start;
    }

    public void setStart(VVPoint start) {
        this.start = start;
    }

    public VVPoint getEnd() {
        return end;
    }

    public void setEnd(VVPoint end) {
        this.end = end;
    }
}
