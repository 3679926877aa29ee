/*
 * Draws a fixed 270-degree arc whose start angle is taken from the uptime clock. After each draw,
 * while the view is shown, it asks for another frame. The turning comes only from these redraws,
 * so no animator or stored state is needed.
 */
package cn.solletor.homemob.homecontrol.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * An indeterminate spinner: an arc that turns once a second while the view is shown.
 */
public class CircularProgress extends View {

    private static final long TURN_MS = 1000;
    private static final float SWEEP = 270f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public CircularProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The stroke is 3 dp: 3 px at density 1, 9 px at density 3.
        float strokeWidth = 3 * getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(0xFF2196F3);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Strokes are centred on the path, so insetting by half the stroke width keeps the whole
        // arc inside the square.
        float inset = paint.getStrokeWidth() / 2;
        // The largest square that fits inside the padding, centred: a 200x100 view with no padding
        // gives size 100, left 50 and top 0.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
        bounds.set(left + inset, top + inset, left + size - inset, top + size - inset);
        // The time within the current turn, mapped to degrees: 250 ms into a turn gives 90.
        float start = (SystemClock.uptimeMillis() % TURN_MS) * 360f / TURN_MS;
        canvas.drawArc(bounds, start, SWEEP, false, paint);
        // Once the view or an ancestor is hidden, no further frames are scheduled.
        if (isShown()) {
            postInvalidateOnAnimation();
        }
    }
}
