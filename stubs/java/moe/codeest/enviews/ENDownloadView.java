// Stand-in for ENViews' ENDownloadView (not the real library): a loading view, an arc that turns while started.
package moe.codeest.enviews;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Draws a faint ring; once started, an arc turns round it until reset.
 */
public class ENDownloadView extends View {

    /**
     * Not started (getCurrentState() == 0).
     */
    public static final int STATE_PRE = 0;
    /**
     * Started: the arc turns.
     */
    public static final int STATE_DOWNLOADING = 1;

    /**
     * Only STATE_PRE and STATE_DOWNLOADING are ever set here; the library's view also defines
     * STATE_END and STATE_RESET, which this stub never reaches.
     */
    private int mCurrentState = STATE_PRE;
    private float mAngle;
    private ValueAnimator mAnimator;
    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();

    public ENDownloadView(Context context) {
        super(context);
        init();
    }

    public ENDownloadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        float stroke = 3 * getResources().getDisplayMetrics().density;
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(stroke);
        mRingPaint.setColor(0x40FFFFFF);
        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setStrokeWidth(stroke);
        mArcPaint.setStrokeCap(Paint.Cap.ROUND);
        mArcPaint.setColor(Color.WHITE);
    }

    public int getCurrentState() {
        return mCurrentState;
    }

    /**
     * Starts turning the arc.
     */
    public void start() {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mCurrentState = STATE_DOWNLOADING;
        mAnimator = ValueAnimator.ofFloat(0f, 360f);
        mAnimator.setDuration(1000);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mAngle = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.start();
    }

    /**
     * Stops the arc and goes back to the state before start.
     */
    public void reset() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        mCurrentState = STATE_PRE;
        mAngle = 0;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        reset();
    }

    /**
     * Draws just a faint ring and a turning arc; the library's view animates a download arrow
     * instead.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = mRingPaint.getStrokeWidth();
        mOval.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        canvas.drawOval(mOval, mRingPaint);
        if (mCurrentState == STATE_DOWNLOADING) {
            canvas.drawArc(mOval, mAngle - 90, 90, false, mArcPaint);
        }
    }
}
