/*
 * Shows a list of ImageInfo entries as square ImageViews in a grid. An entry flagged as the add
 * button shows the system add icon, and every other entry loads a local file through ImageLoader.
 * setList adopts the caller's list as the backing store. deleteItem edits that list in place and
 * puts an add tile back at the end while the list is below maxSize, so the caller sees the same
 * changes.
 */
package com.obmemex.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obmemex.base.MyCarApp;
import com.obmemex.qkcar.model.ImageInfo;

import java.util.ArrayList;
import java.util.List;

/** The photo grid of a new post or event: picked local pictures, and an "add" tile. */
public class ImageGridAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Cap on the list size, used only when deciding whether to restore the add tile. With maxSize
     * 9 and nine pictures, deleting one leaves 8, which is below 9, so a tile is appended and the
     * count is 9 again.
     */
    private final int maxSize;
    private List<ImageInfo> list = new ArrayList<ImageInfo>();

    public ImageGridAdapter(Context context, int maxSize) {
        this.context = context;
        this.maxSize = maxSize;
    }

    /** Shows this list; the adapter keeps the caller's list and changes it in deleteItem. */
    public void setList(List<ImageInfo> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    /** Removes a picture; the "add" tile comes back if it was gone and there is room. */
    public void deleteItem(int position) {
        // Position is the adapter position, which equals the list index because getItemId returns
        // position. An index out of range makes List.remove throw IndexOutOfBoundsException.
        list.remove(position);
        boolean hasAdd = false;
        // Scans the whole list instead of only the last entry, so a tile is found wherever it sits
        // and a second one is never added.
        for (ImageInfo info : list) {
            if (info.isAddButton()) {
                hasAdd = true;
            }
        }
        if (!hasAdd && list.size() < maxSize) {
            ImageInfo add = new ImageInfo();
            add.setAddButton(true);
            list.add(add);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public ImageInfo getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView image;
        // Only an ImageView can be reused, because this adapter never creates any other kind of
        // cell.
        if (convertView instanceof ImageView) {
            image = (ImageView) convertView;
        } else {
            // The value from MyCarApp.getW() is used for both width and height, so every cell is
            // square.
            int size = MyCarApp.getInstance().getW();
            image = new ImageView(context);
            image.setLayoutParams(new AbsListView.LayoutParams(size, size));
        }
        ImageInfo info = list.get(position);
        // A recycled view may still have a load running for an earlier position. Cancelling it
        // stops that late result from overwriting this cell, for example replacing the add icon
        // with a photo.
        ImageLoader.getInstance().cancelDisplayTask(image);
        if (info.isAddButton()) {
            image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            image.setImageResource(android.R.drawable.ic_input_add);
        } else {
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ImageLoader.getInstance().displayImage("file://" + info.getSource_image(), image,
                    MyCarApp.getInstance().options);
        }
        return image;
    }
}
