/*
 * Lets a WebRTC video surface be dragged with one finger and pinch-zoomed with two. The first
 * onLayout records the starting bounds and size, which later limit zoom to between 0.2 and 2 times
 * the original size. Each two-finger move resizes the view's FrameLayout params by the ratio of
 * the current finger span to the last applied span. Each one-finger move shifts the view with
 * layout() by the raw-coordinate change, but only along axes where the view is larger than the
 * parent size passed to setFatherW_H, so that call should come before touches. Every touch event
 * is consumed.
 */
package com.bradanex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

import com.bradanex.utils.ScreenUtils;

import org.webrtc.SurfaceViewRenderer;

public class SurfaceViewRendererImp extends SurfaceViewRenderer {

    /**
     * A one-finger move must cover at least this many pixels since the last applied move before
     * the view is shifted.
     */
    private static float touchSlop; // 触发拖动的最小移动距离

    private View view;

    GestureDetector mGestureDetector = null;
    ScaleGestureDetector scaleGestureDetector = null;

    private static final int MODE_DRAG = 1;
    private static final int MODE_ZOOM = 2;
    /**
     * 动作标志
     */
    private int mode;

    // x放大缩小控制的变量
    private float deltaRatio;// 增量比例
    /**
     * Midpoint of the two fingers, taken from view-relative coordinates when the second finger
     * touches down.
     */
    private float centerPointX;
    private float centerPointY;

    /**
     * 拖拉模式
     */
    private int start_Top = -1;// 一开始的上边距
    private int start_Right = -1;// 一开始的右边距
    private int start_Left = -1;// 一开始的左边距
    private int start_Bottom = -1;// 初始的底边距
    private int View_Width;// view的宽度
    private int View_Height;// view的高度
    /**
     * Baseline size for the zoom clamps in setLayoutParam, captured once at the first layout.
     */
    private int initViewWidth = 0;// 用来记录初始化时 view的宽度
    private int initViewHeight = 0;// 用来记录初始化时 view的高度

    /**
     * 父view的宽度 高度
     */
    private int fatherView_W = 0;
    private int fatherView_H = 0;
    private int fatherTop = 0;
    private int fatherBottom = 0;

    private int start_x;// 开始的x y坐标
    private int start_y;
    /**
     * Raw coordinates at the last applied move rather than the last event, so small moves under
     * the slop add up until they pass it.
     */
    private int current_x;// 滑动时的x y 坐标
    private int current_y;
    private int zoomWidth;
    private int zoomHeight;

    int distanceX = 0;
    int distanceY = 0;

    private boolean isControl_Vertical = false;// 是否响应垂直方向的滑动
    private boolean isControl_Horizal = false;// 是否响应水平方向的滑动

    /**
     * Updated only when a move's span is over 5 pixels, so each zoom ratio is measured against the
     * last span that was applied.
     */
    private double lastSpan;// 记录上一次触屏的距离
    private float ratio = 0.3f;
    /**
     * Screen size read once at construction; horizontal dragging pins the right edge to
     * screenWidth.
     */
    private int screenHeight = 0;// 屏幕高
    private int screenWidth = 0;// 屏幕宽

    public SurfaceViewRendererImp(Context context) {
        super(context);
        initView();
    }

    public SurfaceViewRendererImp(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * 初始化视图
     */
    private void initView() {
        // 获取view
        view = this;
        screenHeight = ScreenUtils.getScreenHeight(getContext());
        screenWidth = ScreenUtils.getScreenWidth(getContext());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The -1 check means only the first layout is recorded, so later layouts caused by zooming
        // or dragging never move the zoom baseline.
        if (start_Top == -1) {
            start_Top = top;
            start_Left = left;
            start_Right = right;
            start_Bottom = bottom;
            initViewWidth = view.getWidth();
            initViewHeight = view.getHeight();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Masking removes the pointer index bits, so POINTER_DOWN and POINTER_UP match whichever
        // finger caused them.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                onTouchDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // Any pointer count other than two takes the drag branch.
                if (event.getPointerCount() == 2) { // 只判断两点模式
                    double span = getCurrentSpan(event);
                    // Example: lastSpan 200 and span 220 give a ratio of 1.1, so a 500 px wide
                    // view is asked to become 550 px.
                    if (span > 5) {
                        // 与上一次两点距离的比例
                        deltaRatio = (float) (span / lastSpan);
                        setLayoutParam(deltaRatio);
                        lastSpan = span;
                    }
                } else {
                    //一个手指移动
                    mode = MODE_DRAG;
                    onTouchMove(event);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // 当两点触屏的时候（大于1个手指）
                if (event.getPointerCount() == 2) { // 只判断两点模式
                    lastSpan = getCurrentSpan(event);
                    centerPointX = getFocusX(event);
                    centerPointY = getFocusY(event);
                }
                break;
            case MotionEvent.ACTION_UP:
                mode = 0;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                mode = 0;
                break;
        }
        return true;
    }

    private void onTouchMove(MotionEvent event) {
        if (mode == MODE_DRAG) {
            int left = getLeft(); // 获取当前view的左坐标
            int right = getRight();
            int top = getTop();
            int bottom = getBottom();
            // Change since the last applied move, in screen coordinates, so the view moving under
            // the finger does not skew the delta.
            distanceX = (int) (event.getRawX() - current_x); // 获取变化量
            distanceY = (int) (event.getRawY() - current_y);
            // 计算移动量
            float moveDistance = getDistance(distanceX, distanceY); // 获取与上一次触碰产生的距离（而非与开始触碰）
            // Example: a 3 px right and 4 px down move gives a distance of 5, which is applied
            // only if touchSlop is 5 or less.
            if (touchSlop <= moveDistance) { // 当满足比较值时才触发
                // 下面的方法为，跟随移动
                left += distanceX;
                right += distanceX;
                int bottom_X = bottom + distanceY;
                int top_X = top + distanceY;
                // 首先判断是否响应水平方向滑动
                if (isControl_Horizal) {
                    // 滑动式控制left与right 判断是否超越水平范围
                    if (left >= 0) {
                        left = 0;
                        right = getWidth();
                    }
                    // Keeps the right edge from coming inside the screen: the view is shifted so
                    // its right edge sits exactly at screenWidth.
                    if (right <= screenWidth) {
                        left = screenWidth - getWidth();
                        right = screenWidth;
                    }
                } else {
                    // When horizontal dragging is off, the current left and right are kept, so
                    // only the vertical delta is applied.
                    left = getLeft();
                    right = getRight();
                }
                // 首先判断是否响应垂直方向滑动
                if (isControl_Vertical) {
                    // 滑动时控制top与bottom 判断是否超越垂直范围
                    if (top_X > 0) {
                        top_X = 0;
                        bottom_X = getHeight();
                    }
                    // When the bottom rises to the first-layout bottom or above, the bottom is
                    // pinned there and the top is set from the parent height minus the view
                    // height.
                    if (bottom_X <= start_Bottom) {
                        bottom_X = start_Bottom;
                        top_X = fatherView_H - getHeight();
                    }
                } else {
                    top_X = getTop();
                    bottom_X = getBottom();
                }
                // With neither axis enabled the view is left where it is, although current_x and
                // current_y still advance.
                if (isControl_Horizal || isControl_Vertical) {
                    setPosition(left, top_X, right, bottom_X);
                }
                // 当前 x y坐标
                current_x = (int) event.getRawX();
                current_y = (int) event.getRawY();
            }
        }
    }

    private void setPosition(int left, int top, int right, int bottom) {
        // layout() moves the view without touching its layout params, so the position holds only
        // until the parent's next layout pass.
        layout(left, top, right, bottom);
    }

    /**
     * Starts each gesture by resetting the reference point to the down position, then decides
     * which axes may be dragged from the view's current size against the parent size.
     */
    private void onTouchDown(MotionEvent event) {
        mode = MODE_DRAG;
        start_x = (int) event.getRawX();
        start_y = (int) event.getRawY();
        current_x = (int) event.getRawX();
        current_y = (int) event.getRawY();
        View_Width = getWidth(); // 水平方向
        View_Height = getHeight(); // 垂直方向
        if (View_Height > fatherView_H) {
            isControl_Vertical = true;
        } else {
            isControl_Vertical = false;
        }
        if (View_Width > fatherView_W) {
            isControl_Horizal = true;
        } else {
            isControl_Horizal = false;
        }
    }


    /**
     * With both values left at 0, any non-zero view size enables dragging on both axes.
     */
    public void setFatherW_H(int w, int h) {
        fatherView_W = w;
        fatherView_H = h;
    }

    /**
     * 设置新的宽高（重要）
     *
     * @param deltaRatio 缩放比例
     */
    public void setLayoutParam(float deltaRatio) {
        // The cast requires the parent to be a FrameLayout; centred gravity keeps the resized view
        // centred in it.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
        layoutParams.gravity = Gravity.CENTER;
        zoomWidth = (int) (view.getWidth() * deltaRatio);
        zoomHeight = (int) (deltaRatio * view.getHeight());
        // Width and height are clamped separately. Example: initViewWidth 500 and a request for
        // 1200 gives 1000; a request for 80 gives 100. The aspect ratio can therefore change at
        // the limits.
        if (zoomWidth > initViewWidth * 2) {
            zoomWidth = initViewWidth * 2;
        } else if (zoomWidth < initViewWidth * 0.2) {
            zoomWidth = (int) (initViewWidth * 0.2);
        }
        if (zoomHeight > initViewHeight * 2) {
            zoomHeight = initViewHeight * 2;
        } else if (zoomHeight < initViewHeight * 0.2) {
            zoomHeight = (int) (initViewHeight * 0.2);
        }
        layoutParams.width = zoomWidth;
        layoutParams.height = zoomHeight;

        // Setting the params again is what makes the parent lay out the view at the new size.
        setLayoutParams(layoutParams);

    }

    /**
     * 计算距离
     *
     * @param dx
     * @param dy
     * @return distance
     */
    private float getDistance(float dx, float dy) {

        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * 设置父view的上下边
     *
     * @param top
     * @param bottom
     */
    public void setFatherTopAndBottom(int top, int bottom) {
        this.fatherTop = top;
        this.fatherBottom = bottom;

    }

    /**
     * 获取两点之间的距离
     *
     * @param event
     * @return
     */
    private double getCurrentSpan(MotionEvent event) {
        // 这个函数式用来求屏幕上两点触摸产生的距离
        float sx = Math.abs(event.getX(0) - event.getX(1));
        float sy = Math.abs(event.getY(0) - event.getY(1));
        // 根据距离公式（直角三角形的勾股定理）
        return Math.sqrt(sx * sx + sy * sy);
    }

    /**
     * 获取焦点
     *
     * @param event
     * @return
     */
    private float getFocusX(MotionEvent event) {
        // Midpoint of the first two pointers on the x axis.
        return ((event.getX(0) + event.getX(1)) / 2);
    }

    /**
     * 获取焦点
     *
     * @param event
     * @return
     */
    private float getFocusY(MotionEvent event) {
        return (event.getY(0) + event.getY(1)) / 2;
    }

}
