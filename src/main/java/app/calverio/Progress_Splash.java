/*
 * Draws a horizontally centred row of dots with one highlighted, and moves the highlight back and
 * forth every 300 ms through a Handler that keeps reposting DotAnimator. Every constructor calls
 * init, which starts the animation at once; stop removes the pending callback. The height is the
 * dot diameter plus vertical padding, and the width is taken from the parent's measure spec.
 */
package app.calverio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

public class Progress_Splash extends View {
    private Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Handler mHandler = new Handler();
    private Runnable mRunnable;
    private int mIndex = 0;
    private float mRadius;
    private float margin = 2;
    private int mDotCount = 5;
    private int step = 1;
    private int widthSize, heightSize;

    public Progress_Splash(Context context) {
        super(context);
        init(context);
    }

    public Progress_Splash(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public Progress_Splash(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * The new count is used from the next draw and animation tick; no new layout is requested.
     */
    public void setDotsCount(int count) {
        this.mDotCount = count;
    }

    public void start() {
        // With step 1 the first tick highlights dot 0; with step -1 it reaches -2 and is reset to
        // dot 1. Removing the callback first keeps only one animation loop posted.
        mIndex = -1;
        mHandler.removeCallbacks(mRunnable);
        mHandler.post(mRunnable);
    }

    public void stop() {
        mHandler.removeCallbacks(mRunnable);
    }

    private void init(Context context) {
        float density = getResources().getDisplayMetrics().density;
        // Radius is 5 dp and margin 2 dp; at density 2 that is 10 px and 4 px.
        mRadius = 5 * density;
        margin = margin * density;

        mPaintFill.setStyle(Paint.Style.FILL);
        mPaintFill.setColor(ContextCompat.getColor(context, R.color.white));

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(ContextCompat.getColor(context, R.color.lighter_gray));

        mRunnable = new DotAnimator();
        start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        this.widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // The cast applies to mRadius before doubling: a 10.0 px radius gives 20 px plus top and
        // bottom padding.
        this.heightSize = (int) mRadius * 2 + getPaddingBottom() + getPaddingTop();
        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Offset that centres the row. With width 300, 5 dots, radius 10 and margin 4: (300 - 80 -
        // 16) / 2 = 102, so the centres fall at 102, 126, 150, 174 and 198, symmetric about 150.
        float dX = (widthSize - (mDotCount - 1) * this.mRadius * 2 - (mDotCount - 1) * this.margin) / 2;
        float dY = heightSize / 2;
        for (int i = 0; i < mDotCount; i++) {
            if (i == mIndex)
                canvas.drawCircle(dX, dY, mRadius, mPaintFill);
            else
                canvas.drawCircle(dX, dY, mRadius, mPaint);
            dX += 2 * mRadius + margin;
        }
    }

    class DotAnimator implements Runnable {
        @Override
        public void run() {
            // Bounces off both ends. With 5 dots the index runs 0,1,2,3,4, then 5 turns into 3
            // with step -1, then 2,1,0, then -1 turns into 1 with step 1. With a single dot it
            // stays at 0.
            mIndex += step;
            if (mIndex < 0) {
                mIndex = 1;
                step = 1;
            } else if (mIndex > mDotCount - 1) {
                if (mDotCount - 2 >= 0) {
                    mIndex = mDotCount - 2;
                    step = -1;
                } else {
                    mIndex = 0;
                    step = 1;
                }
            }
            invalidate();
            // Reposting keeps the loop alive until stop removes the callback.
            mHandler.postDelayed(mRunnable, 300);
        }
    }
}
