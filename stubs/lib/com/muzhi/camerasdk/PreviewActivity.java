// Stand-in for CameraSDK's PreviewActivity: shows image_list[position]; the delete button returns
// RESULT_OK with that position in the int extra "position".
package com.muzhi.camerasdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.muzhi.camerasdk.model.CameraSdkParameterInfo;

import java.util.List;

public class PreviewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CameraSdkParameterInfo info = (CameraSdkParameterInfo) getIntent()
                .getSerializableExtra(PhotoPickActivity.EXTRA_PARAMETER);
        final int position = info == null ? -1 : info.getPosition();
        List<String> images = info == null ? null : info.getImage_list();

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (images != null && position >= 0 && position < images.size()) {
            int size = Math.max(getResources().getDisplayMetrics().widthPixels,
                    getResources().getDisplayMetrics().heightPixels);
            image.setImageBitmap(decode(images.get(position), size));
        }
        root.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        ImageButton delete = new ImageButton(this);
        delete.setImageResource(android.R.drawable.ic_menu_delete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putExtra("position", position));
                finish();
            }
        });
        root.addView(delete, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    /** Decodes the picture at about the given size (in pixels), or returns null. */
    private static Bitmap decode(String path, int size) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        o.inSampleSize = 1;
        while (size > 0 && o.outWidth / (o.inSampleSize * 2) >= size
                && o.outHeight / (o.inSampleSize * 2) >= size) {
            o.inSampleSize *= 2;
        }
        o.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, o);
    }
}
