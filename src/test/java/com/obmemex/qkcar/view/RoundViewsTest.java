/*
 * Inflates each view from the layout a screen uses and draws it into a bitmap with native
 * graphics, so that single pixels can be checked.
 */
package com.obmemex.qkcar.view;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;

import com.obmemex.balanceqkcar.R;
import com.obmemex.base.MainDrawA;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The round avatar and the dashboard's battery ring, drawn as the screens draw them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoundViewsTest {

    /**
     * The EXACTLY spec sizes the view to size × size. A new ARGB_8888 bitmap starts fully
     * transparent, so any pixel the view leaves untouched has alpha 0.
     */
    private static Bitmap draw(View v, int size) {
        int spec = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
        v.measure(spec, spec);
        v.layout(0, 0, size, size);
        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    private static View inflate(int layout, int id) {
        return LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(layout, null).findViewById(id);
    }

    @Test
    public void avatarKeepsOnlyTheCircleOfItsPicture() {
        // The cast fails if the layout puts another view type at that id.
        CircleImageView avatar = (CircleImageView) inflate(R.layout.fragment_my, R.id.my_head_fc);
        avatar.setImageDrawable(new ColorDrawable(Color.RED));
        Bitmap b = draw(avatar, 100);
        // (3, 3) is about 66 px from the centre (50, 50), outside the 50 px radius, so it stays
        // transparent.
        assertEquals(Color.RED, b.getPixel(50, 50));
        assertEquals(0, Color.alpha(b.getPixel(3, 3)));
    }

    @Test
    public void batteryRingFillsOpaqueInItsColours() {
        RoundProgressBar ring = (RoundProgressBar) inflate(R.layout.fragment_car, R.id.car_battery);
        MainDrawA parm = new MainDrawA();
        // Two colours in the colour list and progress 50 give a half-filled ring.
        parm.getColorArray().add(0xFF699BCC);
        parm.getColorArray().add(0xFFE1797D);
        parm.setProgress(50);
        ring.maindraw(parm);
        // At 120 px square, the pixel checked is x = 120 - 120 / 24 = 115, y = 60.
        Bitmap b = draw(ring, 120);
        // the right-hand middle of the ring lies on the half that is filled
        assertEquals(0xFF, Color.alpha(b.getPixel(120 - 120 / 24, 60)));
    }
}
