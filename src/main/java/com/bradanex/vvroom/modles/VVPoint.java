package com.bradanex.vvroom.modles;

/**
 * A point on a draw board canvas, in that canvas's pixels.
 */
public class VVPoint {
    private int x;
    private int y;

    public VVPoint() {
    }

    public VVPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    /**
     * This point moved from a canvas of fromW x fromH to one of toW x toH, e.g. (100, 50) from
     * 200 x 100 to 400 x 300 is (200, 150). An unknown source size leaves the point as it is.
     */
    public VVPoint getResizedLine(int fromW, int fromH, int toW, int toH) {
        int newX = fromW > 0 ? Math.round((float) x * toW / fromW) : x;
        int newY = fromH > 0 ? Math.round((float) y * toH / fromH) : y;
        return new VVPoint(newX, newY);
    }
}
