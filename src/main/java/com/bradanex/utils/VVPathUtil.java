/*
 * Converts whiteboard path messages into DrawPoint objects of the whiteboard library, passing each
 * point through getResizedLine with the message's width and height and the target width and
 * height. Freehand pen and eraser messages become a chain of quadratic segments, while line,
 * arrow, rectangle and circle messages become one start and one end point. drawPointFromPathMsg
 * picks the converter by message class, sets the draw type from the pen type, and hands both
 * objects to StoreUtil.convertDrawPenStr.
 */
package com.bradanex.utils;

import android.graphics.Color;
import android.text.TextUtils;

import com.github.gpy.whiteboard.utils.StoreUtil;
import com.github.guanpy.wblib.bean.DrawPenStr;
import com.github.guanpy.wblib.bean.DrawPoint;
import com.github.guanpy.wblib.bean.Point;
import com.github.guanpy.wblib.utils.OperationUtils;
import com.bradanex.vvroom.modles.VVPathMsg;
import com.bradanex.vvroom.modles.VVPoint;

import java.util.ArrayList;
import java.util.List;

public class VVPathUtil {

    /**
     * Returns null when the message is neither a pen nor a rect message, or when its points are
     * incomplete. A pen type that matches none of the checked constants leaves the DrawPoint type
     * unset but still returns a result.
     */
    public static DrawPoint drawPointFromPathMsg(VVPathMsg pathMsg, int width, int height) {
        DrawPoint drawPoint = new DrawPoint();
        DrawPenStr drawPenStr = null;
        if (pathMsg instanceof VVPathMsg.VVPathPenMSg) {
            VVPathMsg.VVPathPenMSg msg = (VVPathMsg.VVPathPenMSg) pathMsg;
            drawPenStr = drawPenStrFromPathMsg(msg, width, height);
            if (drawPenStr == null) {
                return null;
            }
            if (msg.getPentype() == VVPathMsg.PEN_TYPE_PEN) {
                drawPoint.setType(OperationUtils.DRAW_PEN);
                drawPenStr.setIsEraser(false);
            } else if (msg.getPentype() == VVPathMsg.PEN_TYPE_ERASE) {
                // Erasers get a fixed stroke width of 12, overriding the message's pen size.
                drawPoint.setType(OperationUtils.DRAW_ERASER);
                drawPenStr.setStrokeWidth(12);
                drawPenStr.setIsEraser(true);
            }
        } else if (pathMsg instanceof VVPathMsg.VVPathRectMsg) {
            VVPathMsg.VVPathRectMsg msg = (VVPathMsg.VVPathRectMsg) pathMsg;
            drawPenStr = drawPenStrFromRectMsg(msg, width, height);
            if (drawPenStr == null) {
                return null;
            }
            // Shapes are never erasers, whatever their pen type.
            drawPenStr.setIsEraser(false);
            if (msg.getPentype() == VVPathMsg.PEN_TYPE_LINE) {
                drawPoint.setType(OperationUtils.DRAW_LINE);
            } else if (msg.getPentype() == VVPathMsg.PEN_TYPE_ARROW) {
                drawPoint.setType(OperationUtils.DRAW_ARROW);
            } else if (msg.getPentype() == VVPathMsg.PEN_TYPE_RECT) {
                drawPoint.setType(OperationUtils.DRAW_RECT);
            } else if (msg.getPentype() == VVPathMsg.PEN_TYPE_CIRCLE) {
                drawPoint.setType(OperationUtils.DRAW_CIRCLE);
            }
        }
        if (drawPenStr == null) {
            return null;
        }
        StoreUtil.convertDrawPenStr(drawPoint, drawPenStr);
        return drawPoint;
    }

    /**
     * Needs at least two points; fewer yield null. List A holds each segment's control point (the
     * previous point), and list B holds the midpoint between that point and the next one, so the
     * stroke forms a chain of quadratic curves ending at the last point. For resized points P0,
     * P1, P2 this gives A = [P0, P1], B = [mid(P0,P1), mid(P1,P2)] and lineTo P2.
     */
    public static DrawPenStr drawPenStrFromPathMsg(VVPathMsg.VVPathPenMSg msg, int width, int height) {
        if (msg.getPos() == null || msg.getPos().size() < 2) {
            return null;
        }
        VVPoint moveToPoint = msg.getPos().get(0);
        moveToPoint = moveToPoint.getResizedLine(msg.getWidth(), msg.getHeight(), width, height);
        DrawPenStr drawPenStr = new DrawPenStr();
        // An empty color keeps the DrawPenStr default; a color that cannot be parsed falls back to
        // black.
        if (!TextUtils.isEmpty(msg.getColor())) {
            try {
                drawPenStr.setColor(Color.parseColor(msg.getColor()));
            } catch (Exception e) {
                drawPenStr.setColor(Color.BLACK);
            }
        }
        drawPenStr.setStrokeWidth(msg.getPensize());
        drawPenStr.setMoveTo(new Point(moveToPoint.getX(), moveToPoint.getY()));
        List<Point> pointAList = new ArrayList<>();
        List<Point> pointBList = new ArrayList<>();
        for (int i = 1; i < msg.getPos().size(); i++) {
            VVPoint pointA = moveToPoint;
            Point drawPointA = new Point();
            drawPointA.setX(pointA.getX());
            drawPointA.setY(pointA.getY());
            pointAList.add(drawPointA);

            VVPoint pointB = msg.getPos().get(i);
            pointB = pointB.getResizedLine(msg.getWidth(), msg.getHeight(), width, height);
            Point drawPointB = new Point();
            drawPointB.setX((pointA.getX() + pointB.getX()) / 2);
            drawPointB.setY((pointA.getY() + pointB.getY()) / 2);
            pointBList.add(drawPointB);
            // The resized point becomes the control point of the next segment.
            moveToPoint = pointB;
        }
        // The last point is resized again on its own to serve as the end of the stroke.
        VVPoint lineToPoint = msg.getPos().get(msg.getPos().size() - 1);
        lineToPoint = lineToPoint.getResizedLine(msg.getWidth(), msg.getHeight(), width, height);
        drawPenStr.setLineTo(new Point(lineToPoint.getX(), lineToPoint.getY()));
        drawPenStr.setQuadToA(pointAList);
        drawPenStr.setQuadToB(pointBList);
        return drawPenStr;
    }

    /**
     * A null position, start or end yields null. Only the two corner points are resized and
     * stored; the DrawPoint type set by the caller tells line, arrow, rectangle and circle apart.
     */
    private static DrawPenStr drawPenStrFromRectMsg(VVPathMsg.VVPathRectMsg msg, int width, int height) {
        if (msg.getPos() == null || msg.getPos().getStart() == null || msg.getPos().getEnd() == null) {
            return null;
        }
        DrawPenStr drawPenStr = new DrawPenStr();
        if (!TextUtils.isEmpty(msg.getColor())) {
            try {
                drawPenStr.setColor(Color.parseColor(msg.getColor()));
            } catch (Exception e) {
                drawPenStr.setColor(Color.BLACK);
            }
        }
        drawPenStr.setStrokeWidth(msg.getPensize());
        VVPoint startPoint = msg.getPos().getStart();
        startPoint = startPoint.getResizedLine(msg.getWidth(), msg.getHeight(), width, height);
        VVPoint endPoint = msg.getPos().getEnd();
        endPoint = endPoint.getResizedLine(msg.getWidth(), msg.getHeight(), width, height);
        drawPenStr.setMoveTo(new Point(startPoint.getX(), startPoint.getY()));
        drawPenStr.setLineTo(new Point(endPoint.getX(), endPoint.getY()));
        return drawPenStr;
    }
}
