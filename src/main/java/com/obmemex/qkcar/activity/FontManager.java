package com.obmemex.qkcar.activity;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Puts one typeface on every TextView (buttons and edit boxes included) under a view. */
public class FontManager {

    public static void changeFonts(ViewGroup root, Activity act, Typeface tf) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                // Keeps each view's own style (bold, italic).
                Typeface old = tv.getTypeface();
                tv.setTypeface(tf, old == null ? Typeface.NORMAL : old.getStyle());
            } else if (v instanceof ViewGroup) {
                changeFonts((ViewGroup) v, act, tf);
            }
        }
    }
}
