/*
 * Draws a circular progress ring. maindraw copies colours, max and progress from a MainDrawA, and
 * setProgress clamps the value and schedules a redraw from any thread. onDraw paints a faint full
 * track, then an arc of progress/max of 360 degrees starting at the top, shaded as a sweep
 * gradient when more than one colour was given.
 */
package com.obmemex.qkcar.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

import com.obmemex.base.MainDrawA;

import java.util.List;

/** A ring that fills clockwise from the top to progress/max, in the colours of a MainDrawA. */
public class RoundProgressBar extends View {

    private static final int TRACK_COLOR = 0x33FFFFFF;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int[] colors = {Color.WHITE};
    /**
     * These are volatile because setProgress may run off the UI thread while onDraw reads them.
     */
    private volatile int progress;
    private volatile int max = 100;

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /** Takes the colours, progress and max to draw. */
    public void maindraw(MainDrawA draw) {
        List<Integer> list = draw.getColorArray();
        if (!list.isEmpty()) {
            int[] c = new int[list.size()];
            for (int i = 0; i < c.length; i++) {
                c[i] = list.get(i);
            }
            colors = c;
        }
        // A zero or negative max falls back to 100, which keeps the division in onDraw away from
        // zero.
        max = draw.getMax() > 0 ? draw.getMax() : 100;
        setProgress(draw.getProgress());
    }

    /** May be called from any thread. */
    public void setProgress(int value) {
        // The value is clamped to 0..max: 150 with max 100 draws a full ring, and -5 draws none.
        progress = Math.max(0, Math.min(value, max));
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        if (size <= 0) {
            return;
        }
        // Stroke is a twelfth of the shorter side, and the radius is pulled in by half a stroke so
        // the ring stays inside the view: a 120-pixel view gives stroke 10 and radius 55.
        float stroke = size / 12f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float r = (size - stroke) / 2f;
        oval.set(cx - r, cy - r, cx + r, cy + r);
        paint.setStrokeWidth(stroke);

        paint.setShader(null);
        paint.setColor(TRACK_COLOR);
        canvas.drawCircle(cx, cy, r, paint);

        float sweep = 360f * progress / max;
        if (sweep <= 0) {
            return;
        }
        if (colors.length > 1) {
            SweepGradient shader = new SweepGradient(cx, cy, colors, null);
            // The gradient starts at 3 o'clock; turn it to start at the top like the arc.
            Matrix m = new Matrix();
            m.setRotate(-90, cx, cy);
            shader.setLocalMatrix(m);
            paint.setShader(shader);
            // The paint still carries the track colour's low alpha, which would fade the shader,
            // so it is reset to opaque.
            paint.setAlpha(0xFF);
        } else {
            paint.setColor(colors[0]);
        }
        canvas.drawArc(oval, -90, sweep, false, paint);
        paint.setShader(null);
    }
}
