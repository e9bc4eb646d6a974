// Stand-in for the whiteboard library's DrawPenView (not the real library): an ImageView page on which touches draw strokes and shapes.
package com.github.guanpy.wblib.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.github.gpy.whiteboard.utils.StoreUtil;
import com.github.guanpy.wblib.bean.DrawPenStr;
import com.github.guanpy.wblib.bean.DrawPoint;
import com.github.guanpy.wblib.bean.Point;
import com.github.guanpy.wblib.utils.OperationUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The page is the image set on the view (Glide loads into it) or, when needDefaultImageBitmap()
 * is true, a white page of the canvas size (mBottomBitmap). Strokes go to a transparent layer
 * over it, so the eraser clears strokes and leaves the page. The canvas is the view's own size;
 * points are in its pixels.
 */
public class DrawPenView extends ImageView {
    protected static final String LOG_TAG = "DrawPenView";
    private static final float ERASER_SIZE = 12;

    public interface DrawPanCallBack {
        void OnAddDrawPenStr(DrawPoint drawPoint);
    }

    public interface DrawPenCanvasReadyCallBack {
        void OnCanvasReady();
    }

    protected Bitmap mBottomBitmap;
    private Bitmap mStrokeBitmap;
    private Canvas mStrokeCanvas;
    private int mCanvasWidth;
    private int mCanvasHeight;
    private boolean mCanvasReady;
    private String mDrawBoardId;
    private int mOrientation;
    private DrawPanCallBack mDrawPanCallBack;
    private DrawPenCanvasReadyCallBack mCanvasReadyCallBack;
    /**
     * The stroke the finger is drawing now, null between strokes.
     */
    private DrawPenStr mDrawingStr;
    private int mDrawingType;
    private final Paint mPaint = new Paint();

    public DrawPenView(Context context) {
        super(context);
    }

    public DrawPenView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawPenView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * True for a board without an image: it then draws on a white page.
     */
    protected boolean needDefaultImageBitmap() {
        return false;
    }

    public void init(String boardId) {
        mDrawBoardId = boardId;
        if (mCanvasReady) {
            showPoints();
        }
    }

    public String getDrawBoardId() {
        return mDrawBoardId;
    }

    public void setDrawPanCallBack(DrawPanCallBack callBack) {
        mDrawPanCallBack = callBack;
    }

    /**
     * The callback runs once the canvas has a size; at once when it already has one.
     */
    public void setCanvasReadyCallBack(DrawPenCanvasReadyCallBack callBack) {
        mCanvasReadyCallBack = callBack;
        if (mCanvasReady && callBack != null) {
            callBack.OnCanvasReady();
        }
    }

    public int getCanvasWidth() {
        return mCanvasWidth;
    }

    public int getCanvasHeight() {
        return mCanvasHeight;
    }

    /**
     * Turns the page by the given degrees ("0", "90", "180", "270"); a page turned on its side is
     * scaled to fit. null or an unreadable value is 0.
     */
    public void setOrientation(String orientation) {
        int degrees = 0;
        if (orientation != null) {
            try {
                degrees = Integer.parseInt(orientation.trim());
            } catch (NumberFormatException e) {
                degrees = 0;
            }
        }
        mOrientation = ((degrees % 360) + 360) % 360;
        applyOrientation();
    }

    private void applyOrientation() {
        setRotation(mOrientation);
        float scale = 1f;
        if ((mOrientation == 90 || mOrientation == 270) && getWidth() > 0 && getHeight() > 0) {
            scale = Math.min((float) getWidth() / getHeight(), (float) getHeight() / getWidth());
        }
        setScaleX(scale);
        setScaleY(scale);
    }

    /**
     * Empties this board: its saved points and what is drawn.
     */
    public void clearImage() {
        OperationUtils.getInstance().getSavePoints(mDrawBoardId).clear();
        if (mStrokeBitmap != null) {
            mStrokeBitmap.eraseColor(Color.TRANSPARENT);
        }
        invalidate();
    }

    /**
     * Draws the board's saved points afresh.
     */
    public void showPoints() {
        if (mStrokeBitmap == null) {
            return;
        }
        mStrokeBitmap.eraseColor(Color.TRANSPARENT);
        for (DrawPoint drawPoint : new ArrayList<>(OperationUtils.getInstance().getSavePoints(mDrawBoardId))) {
            drawPoint(mStrokeCanvas, drawPoint.getType(), drawPoint.getDrawPenStr());
        }
        invalidate();
    }

    /**
     * Draws one more point over what is shown.
     */
    public void showNewPoints(DrawPoint drawPoint) {
        if (mStrokeBitmap == null || drawPoint == null) {
            return;
        }
        drawPoint(mStrokeCanvas, drawPoint.getType(), drawPoint.getDrawPenStr());
        invalidate();
    }

    protected void debugLog(String message) {
        Log.d(LOG_TAG, message);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w <= 0 || h <= 0) {
            return;
        }
        mCanvasWidth = w;
        mCanvasHeight = h;
        if (mStrokeBitmap != null) {
            mStrokeBitmap.recycle();
        }
        mStrokeBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mStrokeCanvas = new Canvas(mStrokeBitmap);
        if (needDefaultImageBitmap()) {
            if (mBottomBitmap != null && !mBottomBitmap.isRecycled()) {
                mBottomBitmap.recycle();
            }
            mBottomBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            mBottomBitmap.eraseColor(Color.WHITE);
        }
        applyOrientation();
        boolean firstSize = !mCanvasReady;
        mCanvasReady = true;
        showPoints();
        if (firstSize && mCanvasReadyCallBack != null) {
            mCanvasReadyCallBack.OnCanvasReady();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBottomBitmap != null && !mBottomBitmap.isRecycled()) {
            canvas.drawBitmap(mBottomBitmap, 0, 0, null);
        }
        if (mStrokeBitmap != null) {
            canvas.drawBitmap(mStrokeBitmap, 0, 0, null);
        }
        // The stroke being drawn is shown on top until the finger lifts (the eraser works on the
        // layer directly).
        if (mDrawingStr != null && mDrawingType != OperationUtils.DRAW_ERASER) {
            drawPoint(canvas, mDrawingType, mDrawingStr);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        OperationUtils operation = OperationUtils.getInstance();
        if (!operation.WHITE_BOARD_ENABLE || !mCanvasReady) {
            mDrawingStr = null;
            return super.onTouchEvent(event);
        }
        Point point = new Point(event.getX(), event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startStroke(operation, point);
                break;
            case MotionEvent.ACTION_MOVE:
                moveStroke(point);
                break;
            case MotionEvent.ACTION_UP:
                moveStroke(point);
                finishStroke();
                break;
            case MotionEvent.ACTION_CANCEL:
                mDrawingStr = null;
                invalidate();
                break;
        }
        return true;
    }

    private void startStroke(OperationUtils operation, Point point) {
        int type = operation.mCurrentDrawType;
        if (type != OperationUtils.DRAW_PEN && type != OperationUtils.DRAW_ERASER && type != OperationUtils.DRAW_LINE
                && type != OperationUtils.DRAW_ARROW && type != OperationUtils.DRAW_RECT && type != OperationUtils.DRAW_CIRCLE) {
            mDrawingStr = null;
            return;
        }
        mDrawingType = type;
        mDrawingStr = new DrawPenStr();
        mDrawingStr.setType(type);
        mDrawingStr.setColor(operation.mCurrentColor);
        mDrawingStr.setIsEraser(type == OperationUtils.DRAW_ERASER);
        mDrawingStr.setStrokeWidth(type == OperationUtils.DRAW_ERASER ? ERASER_SIZE : operation.mCurrentPenSize);
        mDrawingStr.setMoveTo(point);
    }

    /**
     * A pen or eraser stroke grows by a curve through the last point to the midpoint towards the
     * new one; a shape just moves its end.
     */
    private void moveStroke(Point point) {
        if (mDrawingStr == null) {
            return;
        }
        if (mDrawingType == OperationUtils.DRAW_PEN || mDrawingType == OperationUtils.DRAW_ERASER) {
            Point last = mDrawingStr.getLineTo() != null ? mDrawingStr.getLineTo() : mDrawingStr.getMoveTo();
            if (last.getX() == point.getX() && last.getY() == point.getY()) {
                return;
            }
            mDrawingStr.getQuadToA().add(last);
            mDrawingStr.getQuadToB().add(new Point((last.getX() + point.getX()) / 2, (last.getY() + point.getY()) / 2));
            mDrawingStr.setLineTo(point);
            if (mDrawingType == OperationUtils.DRAW_ERASER) {
                drawPoint(mStrokeCanvas, mDrawingType, mDrawingStr);
            }
        } else {
            mDrawingStr.setLineTo(point);
        }
        invalidate();
    }

    /**
     * The finished stroke is kept in the board's saved points, drawn, and handed to the callback.
     */
    private void finishStroke() {
        DrawPenStr drawPenStr = mDrawingStr;
        mDrawingStr = null;
        if (drawPenStr == null || drawPenStr.getLineTo() == null) {
            invalidate();
            return;
        }
        DrawPoint drawPoint = new DrawPoint();
        drawPoint.setType(mDrawingType);
        StoreUtil.convertDrawPenStr(drawPoint, drawPenStr);
        OperationUtils.getInstance().getSavePoints(mDrawBoardId).add(drawPoint);
        showNewPoints(drawPoint);
        if (mDrawPanCallBack != null) {
            mDrawPanCallBack.OnAddDrawPenStr(drawPoint);
        }
    }

    private void drawPoint(Canvas canvas, int type, DrawPenStr drawPenStr) {
        if (canvas == null || drawPenStr == null || drawPenStr.getMoveTo() == null || drawPenStr.getLineTo() == null) {
            return;
        }
        mPaint.reset();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setColor(drawPenStr.getColor());
        mPaint.setStrokeWidth(drawPenStr.getStrokeWidth());
        if (drawPenStr.getIsEraser()) {
            mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }
        Point start = drawPenStr.getMoveTo();
        Point end = drawPenStr.getLineTo();
        switch (type) {
            case OperationUtils.DRAW_PEN:
            case OperationUtils.DRAW_ERASER: {
                Path path = new Path();
                path.moveTo(start.getX(), start.getY());
                List<Point> quadToA = drawPenStr.getQuadToA();
                List<Point> quadToB = drawPenStr.getQuadToB();
                for (int i = 0; i < quadToA.size() && i < quadToB.size(); i++) {
                    path.quadTo(quadToA.get(i).getX(), quadToA.get(i).getY(), quadToB.get(i).getX(), quadToB.get(i).getY());
                }
                path.lineTo(end.getX(), end.getY());
                canvas.drawPath(path, mPaint);
                break;
            }
            case OperationUtils.DRAW_LINE:
                canvas.drawLine(start.getX(), start.getY(), end.getX(), end.getY(), mPaint);
                break;
            case OperationUtils.DRAW_ARROW: {
                canvas.drawLine(start.getX(), start.getY(), end.getX(), end.getY(), mPaint);
                // Two strokes of the head, 30 degrees either side of the shaft.
                double angle = Math.atan2(end.getY() - start.getY(), end.getX() - start.getX());
                float head = Math.max(drawPenStr.getStrokeWidth() * 4, 20);
                for (double side : new double[]{Math.PI / 6, -Math.PI / 6}) {
                    canvas.drawLine(end.getX(), end.getY(),
                            (float) (end.getX() - head * Math.cos(angle + side)),
                            (float) (end.getY() - head * Math.sin(angle + side)), mPaint);
                }
                break;
            }
            case OperationUtils.DRAW_RECT:
                canvas.drawRect(bounds(start, end), mPaint);
                break;
            case OperationUtils.DRAW_CIRCLE:
                canvas.drawOval(bounds(start, end), mPaint);
                break;
        }
    }

    private static RectF bounds(Point start, Point end) {
        return new RectF(Math.min(start.getX(), end.getX()), Math.min(start.getY(), end.getY()),
                Math.max(start.getX(), end.getX()), Math.max(start.getY(), end.getY()));
    }
}
