package com.obmemex.qkcar.util;

import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.obmemex.base.MyCarApp;

public class GridViewUtils {

    /**
     * Gives the grid as many columns as it has cells, at most maxColumns, and makes it just wide
     * enough for them (cells are MyCarApp.getW() wide), so one or two photos sit at the left.
     */
    public static void updateGridViewLayoutParams(GridView gridView, int maxColumns) {
        ListAdapter adapter = gridView.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        int columns = Math.max(1, Math.min(count, maxColumns));
        int cell = MyCarApp.getInstance().getW();
        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        params.width = columns * cell + (columns - 1) * gridView.getHorizontalSpacing()
                + gridView.getPaddingLeft() + gridView.getPaddingRight();
        gridView.setLayoutParams(params);
        gridView.setNumColumns(columns);
        gridView.setColumnWidth(cell);
    }
}
