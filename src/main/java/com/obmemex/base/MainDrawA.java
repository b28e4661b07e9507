/*
 * Plain holder for a progress value and its max (100 unless set), plus a colour list the caller
 * fills through getColorArray. Nothing here checks progress against max.
 */
package com.obmemex.base;

import java.util.ArrayList;
import java.util.List;

/** What RoundProgressBar draws: progress out of max, in the listed colours. */
public class MainDrawA {

    private final List<Integer> colorArray = new ArrayList<Integer>();
    private int progress;
    private int max = 100;

    public List<Integer> getColorArray() {
        return colorArray;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }
}
