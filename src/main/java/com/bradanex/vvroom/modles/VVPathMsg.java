package com.bradanex.vvroom.modles;

/**
 * One draw board action: a stroke or shape (ACTION_PEN) or a clear (ACTION_CLEAR). Strokes carry
 * the sender's canvas size so receivers can rescale the points. A clear marked drawBoardApplyAll
 * clears every board, not only drawBoardId.
 */
public class VVPathMsg {
    public static final int ACTION_PEN = 1;
    public static final int ACTION_CLEAR = 2;

    public static final int PEN_TYPE_PEN = 1;
    public static final int PEN_TYPE_ERASE = 2;
    public static final int PEN_TYPE_LINE = 3;
    public static final int PEN_TYPE_ARROW = 4;
    public static final int PEN_TYPE_RECT = 5;
    public static final int PEN_TYPE_CIRCLE = 6;

    private String drawBoardId;
    private boolean drawBoardApplyAll;
    private int actiontype;
    private String guid;
    private String color;
    private float pensize;
    private int width;
    private int height;
    private int pentype;

    public String getDrawBoardId() {
        return drawBoardId;
    }

    public void setDrawBoardId(String drawBoardId) {
        this.drawBoardId = drawBoardId;
    }

    public boolean isDrawBoardApplyAll() {
        return drawBoardApplyAll;
    }

    public void setDrawBoardApplyAll(boolean drawBoardApplyAll) {
        this.drawBoardApplyAll = drawBoardApplyAll;
    }

    public int getActiontype() {
        return actiontype;
    }

    public void setActiontype(int actiontype) {
        this.actiontype = actiontype;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public float getPensize() {
        return pensize;
    }

    public void setPensize(float pensize) {
        this.pensize = pensize;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getPentype() {
        return pentype;
    }

    public void setPentype(int pentype) {
        this.pentype = pentype;
    }

    /**
     * A pen or eraser stroke: pos is the list of points.
     */
    public static class VVPathPenMSg extends VVPathMsg {
        private VVPoints pos;

        public VVPoints getPos() {
            return pos;
        }

        public void setPos(VVPoints pos) {
            this.pos = pos;
        }
    }

    /**
     * A line, arrow, rectangle or circle: pos holds its start and end.
     */
    public static class VVPathRectMsg extends VVPathMsg {
        private VVRect pos;

        public VVRect getPos() {
            return pos;
        }

        public void setPos(VVRect pos) {
            this.pos = pos;
        }
    }
}
