// Stand-in for the whiteboard library's StoreUtil (not the real library): stores a stroke into a DrawPoint.
package com.github.gpy.whiteboard.utils;

import com.github.guanpy.wblib.bean.DrawPenStr;
import com.github.guanpy.wblib.bean.DrawPoint;
import com.github.guanpy.wblib.bean.Point;

import java.util.ArrayList;
import java.util.List;

public class StoreUtil {
    /**
     * Gives drawPoint its own copy of drawPenStr, typed with the drawPoint's type, so later
     * changes to drawPenStr do not alter the stored item.
     */
    public static void convertDrawPenStr(DrawPoint drawPoint, DrawPenStr drawPenStr) {
        DrawPenStr copy = new DrawPenStr();
        copy.setType(drawPoint.getType());
        copy.setColor(drawPenStr.getColor());
        copy.setStrokeWidth(drawPenStr.getStrokeWidth());
        copy.setIsEraser(drawPenStr.getIsEraser());
        copy.setMoveTo(copyPoint(drawPenStr.getMoveTo()));
        copy.setQuadToA(copyPoints(drawPenStr.getQuadToA()));
        copy.setQuadToB(copyPoints(drawPenStr.getQuadToB()));
        copy.setLineTo(copyPoint(drawPenStr.getLineTo()));
        drawPoint.setDrawPenStr(copy);
    }

    private static Point copyPoint(Point point) {
        return point == null ? null : new Point(point.getX(), point.getY());
    }

    private static List<Point> copyPoints(List<Point> points) {
        List<Point> copy = new ArrayList<>();
        if (points != null) {
            for (Point point : points) {
                copy.add(copyPoint(point));
            }
        }
        return copy;
    }
}
