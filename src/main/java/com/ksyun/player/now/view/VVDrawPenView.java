/*
 * Ties a whiteboard pen view to a room messaging object. Strokes finished locally become path or
 * shape messages and are sent, and a local clear is broadcast. Incoming clear and orientation
 * messages are applied when their board id matches. initBradanex sets the board id, hooks the draw
 * callback and registers the listener. dispose clears the saved points and, when a messaging
 * object was set, unregisters and recycles the bottom bitmap. Registration and removal are both
 * posted to the view's queue, so each runs later on the UI thread rather than inside the call.
 * restoreSavedDrawPoints rebuilds the board's saved points from the shared instance's history.
 */
package com.ksyun.player.now.view;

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
 * Pen view that sends local strokes through Bradanex and applies remote clear and orientation
 * messages addressed to its own board id.
 */
public class VVDrawPenView extends DrawPenView implements DrawPenView.DrawPanCallBack, IVVListener.IVVDrawBoardListener {

    /**
     * Null until initBradanex receives a non-null value; every send checks it, so without it the
     * view draws locally only.
     */
    private Bradanex bradanex;
    private static final String TAG = "VVDrawPenView";

    public VVDrawPenView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public VVDrawPenView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VVDrawPenView(Context context) {
        super(context);
    }

    /**
     * The answer given to needDefaultImageBitmap; it stays false until setDefaultDrawPen changes
     * it.
     */
    private boolean defaultDrawPen;

    @Override
    protected boolean needDefaultImageBitmap() {
        return defaultDrawPen;
    }

    public void setDefaultDrawPen(boolean defaultDrawPen) {
        this.defaultDrawPen = defaultDrawPen;
    }

    /**
     * @see #initBradanex(String, Bradanex)
     */
    @Override
    @Deprecated
    public void init(String drawboardId) {
        // Only sets the board id; no draw callback or listener is attached, so local strokes are
        // not sent.
        super.init(drawboardId);
    }

    public void initBradanex(String drawboardId, Bradanex bradanex) {
        super.init(drawboardId);
        // The callback is set even without a messaging object, so OnAddDrawPenStr still runs but
        // its sends are skipped.
        setDrawPanCallBack(this);

        if (bradanex == null) {
            return;
        }
        this.bradanex = bradanex;
        // Posted rather than done here; because dispose posts its removal to the same queue, a
        // registration always runs before a later removal.
        post(new Runnable() {
            @Override
            public void run() {
                VVDrawPenView.this.bradanex.addBradanexListener(VVDrawPenView.this);
            }
        });
    }

    /**
     * The bradanex field is nulled inside the posted runnable, so it still holds its value until
     * that runnable runs.
     */
    public void dispose() {
        // Done first, so the shared saved-point store drops this board even when no messaging
        // object was set.
        OperationUtils.getInstance().getSavePoints(getDrawBoardId()).clear();

        if (bradanex == null) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                VVDrawPenView.this.bradanex.removeBradanexListener(VVDrawPenView.this);
                VVDrawPenView.this.bradanex = null;
            }
        });
        // Reached only after the null check above passed; with no messaging object the early
        // return leaves the bitmap in place.
        if (null != mBottomBitmap && !mBottomBitmap.isRecycled()) {
            Logging.d(LOG_TAG, "dispose ==== mBottomBitmap.recycle()");
            mBottomBitmap.recycle();
            mBottomBitmap = null;
        }
    }

    @Override
    public void onRecIndexMessage(@NonNull VVDrawBoardIndex vvDrawBoardIndex) {
    }

    @Override
    public void onRecPagesMessage(@NonNull VVDrawBoardPages vvDrawBoardPages) {

    }


    @Override
    public void onRecPathMessage(VVPathMsg message) {
        if (message == null || TextUtils.isEmpty(message.getDrawBoardId())) {
            return;
        }
        // A message for another board matters only when it is a clear flagged for all boards. It
        // then clears this canvas through super.clearImage, because calling the overriding
        // clearImage would send a further clear message for every one received.
        if (!message.getDrawBoardId().equals(getDrawBoardId())) {

            if (message.isDrawBoardApplyAll() && message.getActiontype() == VVPathMsg.ACTION_CLEAR) {// 清屏操作
                super.clearImage();
            }

            return;
        }
        debugLog(String.format("onRecPathMessage for boardId: %s", getDrawBoardId()));


        int canvasWidth = getCanvasWidth();
        int canvasHeight = getCanvasHeight();
        // Until layout has given the canvas a size, even a clear meant for this board is dropped.
        if (canvasWidth == 0 || canvasHeight == 0) {// 画布尺寸未获取到时
            return;
        }
        // Only clear actions are applied here; pen and shape messages for this board are not drawn
        // by this method.
        if (message.getActiontype() == VVPathMsg.ACTION_CLEAR) {
            super.clearImage();
        }
    }

    @Override
    public void onRecOriMessage(@NonNull VVDrawBoardOri vvDrawBoardOri) {
        // Messages for other boards, and any message while no board id is set, are ignored.
        if (getDrawBoardId() == null || !getDrawBoardId().equals(vvDrawBoardOri.getId())) {
            return;
        }
        setOrientation(vvDrawBoardOri.getOri());
    }

    @Override
    public void clearImage() {
        // Clears locally first, then sends a clear with a fresh guid for this board; with no
        // messaging object the clear stays local.
        super.clearImage();
        VVPathMsg vvPathMsg = new VVPathMsg();
        vvPathMsg.setActiontype(VVPathMsg.ACTION_CLEAR);
        vvPathMsg.setGuid(UUID.randomUUID().toString());
        vvPathMsg.setDrawBoardId(getDrawBoardId());
        if (bradanex != null) {
            bradanex.sendDrawBoardMessage(vvPathMsg);
        }
    }

    @Override
    public void OnAddDrawPenStr(DrawPoint drawPoint) {
        if (drawPoint == null || drawPoint.getDrawPenStr() == null) {
            return;
        }
        DrawPenStr drawPenStr = drawPoint.getDrawPenStr();
        //不是圆、线、矩形、箭头则为画笔
        if (drawPenStr.getType() == OperationUtils.DRAW_LINE || drawPenStr.getType() == OperationUtils.DRAW_ARROW
                || drawPenStr.getType() == OperationUtils.DRAW_RECT || drawPenStr.getType() == OperationUtils.DRAW_CIRCLE) {
            sendRectMsg(drawPenStr);
        } else {
            sendPathMsg(drawPenStr);
        }
    }

    private void sendPathMsg(DrawPenStr drawPenStr) {
        // Keeps only the RGB bits and formats six upper-case hex digits, dropping alpha:
        // 0x80FF8800 becomes "#FF8800".
        String color16 = String.format("#%06X", 0xFFFFFF & drawPenStr.getColor());
        VVPoints vvPoints = new VVPoints();
        // The quadratic points are truncated to ints in order, and the final lineTo point, when
        // present, is appended last.
        for (Point p : drawPenStr.getQuadToA()) {
            VVPoint vvPoint = new VVPoint();
            vvPoint.setX((int) p.getX());
            vvPoint.setY((int) p.getY());
            vvPoints.add(vvPoint);
        }

        if (drawPenStr.getLineTo() != null) {
            VVPoint vvPoint = new VVPoint();
            vvPoint.setX((int) drawPenStr.getLineTo().getX());
            vvPoint.setY((int) drawPenStr.getLineTo().getY());
            vvPoints.add(vvPoint);
        }

        VVPathMsg.VVPathPenMSg vvPathMsg = new VVPathMsg.VVPathPenMSg();
        vvPathMsg.setColor(color16);
        vvPathMsg.setPos(vvPoints);
        vvPathMsg.setDrawBoardId(getDrawBoardId());
        vvPathMsg.setGuid(UUID.randomUUID().toString());
        if (drawPenStr.getIsEraser()) {
            vvPathMsg.setPentype(VVPathMsg.PEN_TYPE_ERASE);
        } else {
            vvPathMsg.setPentype(VVPathMsg.PEN_TYPE_PEN);
        }

        // The sender's canvas size goes with the coordinates, which are in this canvas's pixels.
        vvPathMsg.setWidth(getCanvasWidth());
        vvPathMsg.setHeight(getCanvasHeight());
        // Pen size is read from the global OperationUtils state at send time.
        vvPathMsg.setPensize(OperationUtils.getInstance().mCurrentPenSize);
        vvPathMsg.setActiontype(VVPathMsg.ACTION_PEN);
        if (bradanex != null) {
            bradanex.sendDrawBoardMessage(vvPathMsg);
        }
    }

    private void sendRectMsg(DrawPenStr drawPenStr) {
        // A shape needs both end points; if either is missing, nothing is sent.
        if (drawPenStr.getMoveTo() == null || drawPenStr.getLineTo() == null) {
            return;
        }
        // The shape is reduced to its start and end points, each truncated to ints.
        VVPoint vvPoint1 = new VVPoint((int) drawPenStr.getMoveTo().getX(), (int) drawPenStr.getMoveTo().getY());
        VVPoint vvPoint2 = new VVPoint((int) drawPenStr.getLineTo().getX(), (int) drawPenStr.getLineTo().getY());
        VVRect vvRect = new VVRect();
        vvRect.setStart(vvPoint1);
        vvRect.setEnd(vvPoint2);
        String color16 = String.format("#%06X", 0xFFFFFF & drawPenStr.getColor());
        VVPathMsg.VVPathRectMsg vvPathMsg = new VVPathMsg.VVPathRectMsg();
        vvPathMsg.setColor(color16);
        vvPathMsg.setPos(vvRect);
        vvPathMsg.setDrawBoardId(getDrawBoardId());
        vvPathMsg.setGuid(UUID.randomUUID().toString());
        // The four shape types are the only ones routed here.
        if (drawPenStr.getType() == OperationUtils.DRAW_LINE) {
            vvPathMsg.setPentype(VVPathMsg.PEN_TYPE_LINE);
        } else if (drawPenStr.getType() == OperationUtils.DRAW_ARROW) {
            vvPathMsg.setPentype(VVPathMsg.PEN_TYPE_ARROW);
        } else if (drawPenStr.getType() == OperationUtils.DRAW_RECT) {
            vvPathMsg.setPentype(VVPathMsg.PEN_TYPE_RECT);
        } else if (drawPenStr.getType() == OperationUtils.DRAW_CIRCLE) {
            vvPathMsg.setPentype(VVPathMsg.PEN_TYPE_CIRCLE);
        }

        vvPathMsg.setWidth(getCanvasWidth());
        vvPathMsg.setHeight(getCanvasHeight());
        vvPathMsg.setPensize(OperationUtils.getInstance().mCurrentPenSize);
        vvPathMsg.setActiontype(VVPathMsg.ACTION_PEN);
        if (bradanex != null) {
            bradanex.sendDrawBoardMessage(vvPathMsg);
        }
    }

    public void restoreSavedDrawPoints() {
        // Cleared first, so repeated calls do not duplicate points.
        OperationUtils.getInstance().getSavePoints(getDrawBoardId()).clear();

        // Reads the global instance's history rather than the bradanex field, so it works before
        // initBradanex; a null instance leaves this board with no saved points.
        Bradanex vvInstance = Bradanex.getInstance();
        if (vvInstance == null) {
            return;
        }
        List<DrawPoint> out = new ArrayList<>();
        // Iterates over a copy of the history, so changes to the history during the loop do not
        // affect it. Messages that VVPathUtil cannot convert at the current canvas size come back
        // null and are skipped.
        for (VVPathMsg vvPathMsg : new ArrayList<>(vvInstance.getDrawBoardHistory(getDrawBoardId()))) {
            DrawPoint drawPoint = VVPathUtil.drawPointFromPathMsg(vvPathMsg, getCanvasWidth(), getCanvasHeight());
            if (drawPoint != null) {
                out.add(drawPoint);
            }
        }
        // The converted points are added in one batch after the loop.
        OperationUtils.getInstance().getSavePoints(getDrawBoardId()).addAll(out);
        debugLog(String.format("restoreSavedDrawPoints size: %d", out.size()));
    }

}
