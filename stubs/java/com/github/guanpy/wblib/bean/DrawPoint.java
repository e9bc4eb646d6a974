// Stand-in for the whiteboard library's DrawPoint (not the real library): one drawn item of a board, its type and stroke.
package com.github.guanpy.wblib.bean;

/**
 * Types: 1 pen, 10 eraser, 4 line, 5 arrow, 6 rect, 7 circle.
 */
public class DrawPoint {
    private int type;
    private DrawPenStr drawPenStr;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public DrawPenStr getDrawPenStr() {
        return drawPenStr;
    }

    public void setDrawPenStr(DrawPenStr drawPenStr) {
        this.drawPenStr = drawPenStr;
    }
}
