/*
 * Connects a local whiteboard view to a room session, so strokes and clears go both ways. Local
 * strokes arrive through the OnAddDrawPenStr callback. They are sent as point-path messages, or as
 * start-and-end messages for lines, arrows, rectangles and ellipses, and carry this canvas's size
 * and the current pen size. Incoming path messages for this board are converted by VVPathUtil
 * against the local canvas size, drawn, and appended to the board's saved-point list in
 * OperationUtils. restoreSavedDrawPoints rebuilds that list from the room's history. initBradanex
 * wires the callback and registers for room messages, and dispose unregisters, clears the saved
 * points and frees the bottom bitmap.
 */
package com.bradanex.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.github.guanpy.wblib.bean.DrawPenStr;
import com.github.guanpy.wblib.bean.DrawPoint;
import com.github.guanpy.wblib.bean.Point;
import com.github.guanpy.wblib.utils.OperationUtils;
import com.github.guanpy.wblib.widget.DrawPenView;
import com.bradanex.utils.VVPathUtil;
import com.bradanex.vvroom.IVVListener;
import com.bradanex.vvroom.Bradanex;
import com.bradanex.vvroom.modles.VVDrawBoardIndex;
import com.bradanex.vvroom.modles.VVDrawBoardOri;
import com.bradanex.vvroom.modles.VVDrawBoardPages;
import com.bradanex.vvroom.modles.VVPathMsg;
import com.bradanex.vvroom.modles.VVPoint;
import com.bradanex.vvroom.modles.VVPoints;
import com.bradanex.vvroom.modles.VVRect;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.webrtc.Logging;

/**
 * 房间画板代理类
 */
public class VVDrawPenView extends DrawPenView implements DrawPenView.DrawPanCallBack, IVVListener.IVVDrawBoardListener {
    private static final String TAG = "VVDrawPenView";

    /**
     * Room handle; while null, strokes and clears are drawn locally and no message is sent.
     */
    private Bradanex bradanex;
    /**
     * Returned by needDefaultImageBitmap; it stays false unless setDefaultDrawPen is called.
     */
    private boolean defaultDrawPen;

    public VVDrawPenView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public VVDrawPenView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VVDrawPenView(Context context) {
        super(context);
    }

    @Override
    protected boolean needDefaultImageBitmap() {
        return defaultDrawPen;
    }

    public void setDefaultDrawPen(boolean defaultDrawPen) {
        this.defaultDrawPen = defaultDrawPen;
    }

    /**
     * Only initialises the board and skips the callback and room wiring done by initBradanex.
     */
    @Deprecated
    @Override
    public void init(String boardId) {
        super.init(boardId);
    }

    /**
     * The callback is set before the null check, so local drawing callbacks are wired either way;
     * with no room, strokes and clears stay local.
     */
    public void initBradanex(String boardId, Bradanex bradanex) {
        super.init(boardId);
        setDrawPanCallBack(this);
        if (bradanex == null) {
            return;
        }
        this.bradanex = bradanex;

        // Registration is posted to the view's queue, so it happens after this call returns, on
        // the UI thread.
        post(new Runnable() {
            @Override
            public void run() {
                VVDrawPenView.this.bradanex.addBradanexListener(VVDrawPenView.this);
            }
        });
    }

    public void dispose() {
        // The board's saved points are cleared even when no room was attached.
        OperationUtils.getInstance().getSavePoints(getDrawBoardId()).clear();
        if (bradanex == null) {
            return;
        }

        // Unregistering is posted like registering, and the field is cleared only when the posted
        // task runs.
        post(new Runnable() {
            @Override
            public void run() {
                VVDrawPenView.this.bradanex.removeBradanexListener(VVDrawPenView.this);
                VVDrawPenView.this.bradanex = null;
            }
        });

        // 释放View持有的Bitmap对象

        if (mBottomBitmap != null && !mBottomBitmap.isRecycled()) {
            Logging.d(LOG_TAG, "dispose ==== mBottomBitmap.recycle()");
            mBottomBitmap.recycle();
            mBottomBitmap = null;
        }

    }

    @Override
    public void onRecPathMessage(VVPathMsg msg) {
        // Messages without a board id are dropped.
        if (msg == null || TextUtils.isEmpty(msg.getDrawBoardId())) {
            return;
        }

        // A message for another board affects this one only when it is a clear that applies to all
        // boards. super.clearImage is used so the clear is not sent back to the room.
        if (!msg.getDrawBoardId().equals(getDrawBoardId())) {
            if (msg.isDrawBoardApplyAll()
                    && msg.getActiontype() == VVPathMsg.ACTION_CLEAR) {
                super.clearImage();
            }
            return;
        }

        debugLog(String.format("onRecPathMessage for boardId: %s", getDrawBoardId()));

        int canvasWidth = getCanvasWidth();
        int canvasHeight = getCanvasHeight();
        // Incoming coordinates are scaled to the canvas size, so nothing can be placed before the
        // view has been measured; such messages are dropped.
        if (canvasWidth == 0 || canvasHeight == 0) {
            return;
        }

        if (msg.getActiontype() == VVPathMsg.ACTION_PEN) {
            DrawPoint drawPoint = VVPathUtil.drawPointFromPathMsg(msg, canvasWidth, canvasHeight);
            if (drawPoint != null) {
                // The point is drawn and also saved, so later redraws of this board include it.
                showNewPoints(drawPoint);
                OperationUtils.getInstance().getSavePoints(getDrawBoardId()).add(drawPoint);
            }
        } else if (msg.getActiontype() == VVPathMsg.ACTION_CLEAR) {
            // The base clear is called directly, because this class's override would send the
            // clear back out.
            super.clearImage();
        }
    }

    @Override
    public void onRecOriMessage(@NonNull VVDrawBoardOri ori) {
        // Orientation changes are applied only when they name this board.
        if (getDrawBoardId() == null || !getDrawBoardId().equals(ori.getId())) {
            return;
        }
        setOrientation(ori.getOri());
    }

    /**
     * 清空画板
     */
    @Override
    public void clearImage() {
        // Clears locally first, then sends a clear with a new guid when a room is attached.
        super.clearImage();

        VVPathMsg pathMsg = new VVPathMsg();
        pathMsg.setActiontype(VVPathMsg.ACTION_CLEAR);
        pathMsg.setGuid(UUID.randomUUID().toString());
        pathMsg.setDrawBoardId(getDrawBoardId());
        if (bradanex != null) {
            bradanex.sendDrawBoardMessage(pathMsg);
        }
    }

    /**
     * 绘图回调
     *
     * @param drawPoint
     */
    @Override
    public void OnAddDrawPenStr(DrawPoint drawPoint) {
        if (drawPoint == null || drawPoint.getDrawPenStr() == null) {
            return;
        }
        DrawPenStr drawPenStr = drawPoint.getDrawPenStr();
        // 类型 4-7 为线条、箭头、矩形、椭圆
        if (drawPenStr.getType() == OperationUtils.DRAW_LINE || drawPenStr.getType() == OperationUtils.DRAW_ARROW
                || drawPenStr.getType() == OperationUtils.DRAW_RECT || drawPenStr.getType() == OperationUtils.DRAW_CIRCLE) {
            sendRectMsg(drawPenStr);
        } else {
            sendPathMsg(drawPenStr);
        }
    }

    /**
     * 发送画笔,橡皮 画笔事件的数据到分发器
     */
    private void sendPathMsg(DrawPenStr drawPenStr) {
        // The mask drops the alpha byte. Example: 0xFF3366CC becomes "#3366CC".
        String color = String.format("#%06X", 0xFFFFFF & drawPenStr.getColor());
        VVPoints pos = new VVPoints();
        // The quadTo points come first and the final lineTo point last, all cut to whole canvas
        // pixels; the canvas width and height sent with them let receivers rescale.
        for (Point point : drawPenStr.getQuadToA()) {
            VVPoint vvPoint = new VVPoint();
            vvPoint.setX((int) point.getX());
            vvPoint.setY((int) point.getY());
            pos.add(vvPoint);
        }
        if (drawPenStr.getLineTo() != null) {
            VVPoint vvPoint = new VVPoint();
            vvPoint.setX((int) drawPenStr.getLineTo().getX());
            vvPoint.setY((int) drawPenStr.getLineTo().getY());
            pos.add(vvPoint);
        }

        VVPathMsg.VVPathPenMSg vvPathPenMSg = new VVPathMsg.VVPathPenMSg();
        vvPathPenMSg.setColor(color);
        vvPathPenMSg.setPos(pos);
        vvPathPenMSg.setDrawBoardId(getDrawBoardId());
        vvPathPenMSg.setGuid(UUID.randomUUID().toString());
        if (drawPenStr.getIsEraser()) {
            vvPathPenMSg.setPentype(VVPathMsg.PEN_TYPE_ERASE);
        } else {
            vvPathPenMSg.setPentype(VVPathMsg.PEN_TYPE_PEN);
        }
        vvPathPenMSg.setWidth(getCanvasWidth());
        vvPathPenMSg.setHeight(getCanvasHeight());
        // The pen size is the shared current size when the message is sent, not a size stored with
        // the stroke.
        vvPathPenMSg.setPensize(OperationUtils.getInstance().mCurrentPenSize);
        vvPathPenMSg.setActiontype(VVPathMsg.ACTION_PEN);
        if (bradanex != null) {
            bradanex.sendDrawBoardMessage(vvPathPenMSg);
        }
    }

    /**
     * 发送矩形信息（线条、箭头、矩形、椭圆）
     *
     * @param drawPenStr
     */
    private void sendRectMsg(DrawPenStr drawPenStr) {
        // A shape without both ends is not sent.
        if (drawPenStr.getMoveTo() == null || drawPenStr.getLineTo() == null) {
            return;
        }

        VVPoint start_Point = new VVPoint((int) drawPenStr.getMoveTo().getX(), (int) drawPenStr.getMoveTo().getY());

        VVPoint end_Point = new VVPoint((int) drawPenStr.getLineTo().getX(), (int) drawPenStr.getLineTo().getY());

        VVRect pos = new VVRect();
        pos.setStart(start_Point);
        pos.setEnd(end_Point);

        String color = String.format("#%06X", 0xFFFFFF & drawPenStr.getColor());

        VVPathMsg.VVPathRectMsg vvPathRectMsg = new VVPathMsg.VVPathRectMsg();
        vvPathRectMsg.setColor(color);
        vvPathRectMsg.setPos(pos);
        vvPathRectMsg.setDrawBoardId(getDrawBoardId());
        vvPathRectMsg.setGuid(UUID.randomUUID().toString());
        // Only the four shape types reach here, through OnAddDrawPenStr, so one branch always
        // sets the pen type.
        if (drawPenStr.getType() == OperationUtils.DRAW_LINE) {
            vvPathRectMsg.setPentype(VVPathMsg.PEN_TYPE_LINE);
        } else if (drawPenStr.getType() == OperationUtils.DRAW_ARROW) {
            vvPathRectMsg.setPentype(VVPathMsg.PEN_TYPE_ARROW);
        } else if (drawPenStr.getType() == OperationUtils.DRAW_RECT) {
            vvPathRectMsg.setPentype(VVPathMsg.PEN_TYPE_RECT);
        } else if (drawPenStr.getType() == OperationUtils.DRAW_CIRCLE) {
            vvPathRectMsg.setPentype(VVPathMsg.PEN_TYPE_CIRCLE);
        }

        // Sending the sender's canvas size lets receivers scale the two points to their own
        // canvas.
        vvPathRectMsg.setWidth(getCanvasWidth());
        vvPathRectMsg.setHeight(getCanvasHeight());

        vvPathRectMsg.setPensize(OperationUtils.getInstance().mCurrentPenSize);
        vvPathRectMsg.setActiontype(VVPathMsg.ACTION_PEN);

        if (bradanex != null) {
            bradanex.sendDrawBoardMessage(vvPathRectMsg);
        }
    }

    /**
     * Rebuilds this board's saved points from the room history. It reads the Bradanex singleton
     * rather than the field, so it works without initBradanex. It fills the saved list only and
     * draws nothing itself.
     */
    public void restoreSavedDrawPoints() {

        OperationUtils.getInstance().getSavePoints(getDrawBoardId()).clear();
        Bradanex bradanex = Bradanex.getInstance();
        if (bradanex == null) {
            return;
        }

        List<DrawPoint> tmpPointList = new ArrayList<>();

        // The history is copied first, so the loop runs over a fixed snapshot.
        List<VVPathMsg> historyCopyList = new ArrayList<>(bradanex.getDrawBoardHistory(getDrawBoardId()));

        for (VVPathMsg vvPathMsg : historyCopyList) {
            // Uses the current canvas size; messages that cannot be converted come back null and
            // are skipped.
            DrawPoint drawPoint = VVPathUtil.drawPointFromPathMsg(
                    vvPathMsg, getCanvasWidth(), getCanvasHeight());
            if (drawPoint != null) {
                tmpPointList.add(drawPoint);
            }
        }

        OperationUtils.getInstance().getSavePoints(getDrawBoardId()).addAll(tmpPointList);

        debugLog(String.format("restoreSavedDrawPoints size: %d", tmpPointList.size()));
    }

    /**
     * Index and page messages are not handled by this view.
     */
    @Override
    public void onRecIndexMessage(@NonNull VVDrawBoardIndex index) {

    }

    @Override
    public void onRecPagesMessage(@NonNull VVDrawBoardPages pages) {

    }
}
