package com.aldedor.valterex.common.Utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * An indeterminate progress bar: a bar a third of the view wide sweeps from left to right once
 * per cycle, redrawn every frame while the view is shown.
 */
public class ButteryProgressBar extends View {

    private static final long CYCLE_MILLIS = 1200L;
    private final Paint mPaint = new Paint();

    public ButteryProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(0xFF33B5E5);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float barWidth = getWidth() / 3f;
        float progress = (SystemClock.uptimeMillis() % CYCLE_MILLIS) / (float) CYCLE_MILLIS;
        // Runs from -barWidth to the full width, so the bar enters and leaves off screen. Width
        // 300: bar 100, left -100 at 0, 100 at 0.5, 300 at 1.
        float left = progress * (getWidth() + barWidth) - barWidth;
        canvas.drawRect(left, 0, left + barWidth, getHeight(), mPaint);
        // Frames stop once the view is hidden and start again when it is next drawn.
        if (isShown()) {
            postInvalidateOnAnimation();
        }
    }
}
