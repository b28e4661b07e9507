/*
 * Clips an ImageView's normal drawing to a centred circle. onDraw rebuilds one reused path each
 * frame, clips the canvas to it, draws, and then restores the canvas.
 */
package com.obmemex.qkcar.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An ImageView whose picture is cropped to the largest circle that fits (round avatars). */
public class CircleImageView extends ImageView {

    private final Path circle = new Path();

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        if (getDrawable() == null || w == 0 || h == 0) {
            return;
        }
        circle.reset();
        // The radius is half the shorter side: a 100×60 view gives a circle of radius 30 centred
        // at (50, 30).
        circle.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
        int saved = canvas.save();
        canvas.clipPath(circle);
        super.onDraw(canvas);
        // Restoring removes the clip, so later drawing on this canvas is not cut to the circle.
        canvas.restoreToCount(saved);
    }
}
