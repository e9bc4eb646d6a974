/*
 * Checks VVPathUtil.drawPointFromPathMsg, which turns a received path message into a DrawPoint for
 * a canvas of the given width and height. Positions are scaled from the message's width and height
 * to that canvas, and pen strokes become a move-to, midpoint curves and a final line-to.
 * Incomplete messages give null, while an unparsable colour or a zero sender size still yields a
 * stroke.
 */
package com.bradanex.utils;

import static org.junit.Assert.*;

import android.graphics.Color;

import com.bradanex.vvroom.modles.VVPathMsg;
import com.bradanex.vvroom.modles.VVPoint;
import com.bradanex.vvroom.modles.VVPoints;
import com.bradanex.vvroom.modles.VVRect;
import com.github.guanpy.wblib.bean.DrawPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VVPathUtilTest {

    /**
     * Builds a pen message from a square sender canvas: height is set equal to width, pen size is
     * always 3, and the points keep the order given.
     */
    private static VVPathMsg.VVPathPenMSg pen(int pentype, String color, int width, VVPoint... points) {
        VVPathMsg.VVPathPenMSg msg = new VVPathMsg.VVPathPenMSg();
        VVPoints pos = new VVPoints();
        for (VVPoint p : points) {
            pos.add(p);
        }
        msg.setPos(pos);
        msg.setPentype(pentype);
        msg.setColor(color);
        msg.setPensize(3);
        msg.setWidth(width);
        msg.setHeight(width);
        return msg;
    }

    /** Points move from the sender's canvas to this one; pen curves run through the midpoints. */
    @Test public void strokesAndShapesAreScaledToThisCanvas() {
        // The sender canvas is 100x100 and the target is 200x300, so x doubles and y triples.
        // (10,20) becomes the move-to (20,60) and (30,40) becomes (60,120), so the first curve
        // point is their midpoint (40,90). The last point (50,20) ends at x 100.
        DrawPoint stroke = VVPathUtil.drawPointFromPathMsg(
                pen(VVPathMsg.PEN_TYPE_PEN, "#00FF00", 100, new VVPoint(10, 20), new VVPoint(30, 40), new VVPoint(50, 20)), 200, 300);
        assertEquals(1, stroke.getType());
        assertEquals(Color.GREEN, stroke.getDrawPenStr().getColor());
        assertEquals(20, stroke.getDrawPenStr().getMoveTo().getX(), 0);
        assertEquals(60, stroke.getDrawPenStr().getMoveTo().getY(), 0);
        assertEquals(40, stroke.getDrawPenStr().getQuadToB().get(0).getX(), 0);
        assertEquals(90, stroke.getDrawPenStr().getQuadToB().get(0).getY(), 0);
        assertEquals(100, stroke.getDrawPenStr().getLineTo().getX(), 0);

        // A circle carries its start and end corners in a VVRect rather than in a point list.
        VVPathMsg.VVPathRectMsg circle = new VVPathMsg.VVPathRectMsg();
        VVRect pos = new VVRect();
        pos.setStart(new VVPoint(10, 10));
        pos.setEnd(new VVPoint(50, 80));
        circle.setPos(pos);
        circle.setPentype(VVPathMsg.PEN_TYPE_CIRCLE);
        circle.setWidth(100);
        circle.setHeight(100);
        // Scaling down by 50/100 puts the end (50,80) at (25,40); type 7 is the circle.
        DrawPoint shape = VVPathUtil.drawPointFromPathMsg(circle, 50, 50);
        assertEquals(7, shape.getType());
        assertEquals(25, shape.getDrawPenStr().getLineTo().getX(), 0);
        assertEquals(40, shape.getDrawPenStr().getLineTo().getY(), 0);
    }

    /** A tap, a clear or a shape without an end draws nothing; an unknown size or colour still draws. */
    @Test public void incompleteMessagesDrawNothingAndUnknownsFallBack() {
        // A single point is a tap with nothing to connect, so no DrawPoint results.
        assertNull(VVPathUtil.drawPointFromPathMsg(pen(VVPathMsg.PEN_TYPE_PEN, "#00FF00", 100, new VVPoint(1, 1)), 200, 200));
        // A bare message with the clear action is not a drawable stroke and yields null.
        VVPathMsg clear = new VVPathMsg();
        clear.setActiontype(VVPathMsg.ACTION_CLEAR);
        assertNull(VVPathUtil.drawPointFromPathMsg(clear, 200, 200));
        // A rect message with an empty VVRect has no end point and is dropped.
        VVPathMsg.VVPathRectMsg line = new VVPathMsg.VVPathRectMsg();
        line.setPos(new VVRect());
        assertNull(VVPathUtil.drawPointFromPathMsg(line, 200, 200));

        // Width 0 gives no sender size to scale from, so points stay as sent and the end x stays
        // 11. The unparsable colour falls back to black, and with pen size 3 the eraser's width is
        // expected to be 12.
        DrawPoint eraser = VVPathUtil.drawPointFromPathMsg(
                pen(VVPathMsg.PEN_TYPE_ERASE, "not a colour", 0, new VVPoint(7, 9), new VVPoint(11, 13)), 200, 200);
        assertEquals(10, eraser.getType());
        assertTrue(eraser.getDrawPenStr().getIsEraser());
        assertEquals(12, eraser.getDrawPenStr().getStrokeWidth(), 0);
        assertEquals(Color.BLACK, eraser.getDrawPenStr().getColor());
        assertEquals(11, eraser.getDrawPenStr().getLineTo().getX(), 0);
    }
}
