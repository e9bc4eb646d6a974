// Stand-in for the whiteboard library's DrawPenStr (not the real library): the geometry and paint of one stroke.
package com.github.guanpy.wblib.bean;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * A pen or eraser stroke is moveTo, then quadTo(quadToA[i], quadToB[i]) for each i, then lineTo.
 * A shape (line, arrow, rect, circle) runs from moveTo to lineTo.
 */
public class DrawPenStr {
    private int type;
    private int color = Color.BLACK;
    private float strokeWidth;
    private boolean isEraser;
    private Point moveTo;
    private List<Point> quadToA = new ArrayList<>();
    private List<Point> quadToB = new ArrayList<>();
    private Point lineTo;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public boolean getIsEraser() {
        return isEraser;
    }

    public void setIsEraser(boolean isEraser) {
        this.isEraser = isEraser;
    }

    public Point getMoveTo() {
        return moveTo;
    }

    public void setMoveTo(Point moveTo) {
        this.moveTo = moveTo;
    }

    public List<Point> getQuadToA() {
        return quadToA;
    }

    public void setQuadToA(List<Point> quadToA) {
        this.quadToA = quadToA;
    }

    public List<Point> getQuadToB() {
        return quadToB;
    }

    public void setQuadToB(List<Point> quadToB) {
        this.quadToB = quadToB;
    }

    public Point getLineTo() {
        return lineTo;
    }

    public void setLineTo(Point lineTo) {
        this.lineTo = lineTo;
    }
}
