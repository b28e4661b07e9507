// Stand-in for CameraSDK's PhotoPickActivity: lists the pictures in the Pictures, DCIM and QKCAR
// folders, lets the user tick up to max_image of them, and OK returns their paths in image_list.
package com.muzhi.camerasdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.muzhi.camerasdk.model.CameraSdkParameterInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

public class PhotoPickActivity extends Activity {

    public static final String EXTRA_PARAMETER = "extra_camerasdk_parameter";

    private CameraSdkParameterInfo info;
    private final List<String> photos = new ArrayList<String>();
    private final LinkedHashSet<String> chosen = new LinkedHashSet<String>();
    private BaseAdapter adapter;
    private Button ok;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        info = (CameraSdkParameterInfo) getIntent().getSerializableExtra(EXTRA_PARAMETER);
        if (info == null) {
            info = new CameraSdkParameterInfo();
        }
        if (info.getImage_list() != null) {
            chosen.addAll(info.getImage_list());
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        ListView list = new ListView(this);
        adapter = new PhotoAdapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                toggle(photos.get(position));
            }
        });
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        ok = new Button(this);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnChosen();
            }
        });
        root.addView(ok, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
        updateOk();

        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<String> found = findPictures();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (String path : chosen) {
                            if (!found.contains(path)) {
                                photos.add(path);
                            }
                        }
                        photos.addAll(found);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }, "PhotoPick").start();
    }

    private void toggle(String path) {
        if (!chosen.remove(path) && chosen.size() < info.getMax_image()) {
            chosen.add(path);
        }
        adapter.notifyDataSetChanged();
        updateOk();
    }

    private void updateOk() {
        ok.setText(getString(android.R.string.ok) + " (" + chosen.size() + "/" + info.getMax_image() + ")");
    }

    private void returnChosen() {
        info.setImage_list(new ArrayList<String>(chosen));
        Bundle b = new Bundle();
        b.putSerializable(EXTRA_PARAMETER, info);
        setResult(RESULT_OK, new Intent().putExtras(b));
        finish();
    }

    private static List<String> findPictures() {
        File[] roots = {
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
            new File(Environment.getExternalStorageDirectory(), "QKCAR"),
        };
        LinkedHashSet<File> files = new LinkedHashSet<File>();
        for (File dir : roots) {
            collect(dir, 0, files);
        }
        List<File> sorted = new ArrayList<File>(files);
        Collections.sort(sorted, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        List<String> paths = new ArrayList<String>();
        for (File f : sorted) {
            paths.add(f.getAbsolutePath());
        }
        return paths;
    }

    private static void collect(File dir, int depth, LinkedHashSet<File> out) {
        File[] children = dir == null || depth > 4 ? null : dir.listFiles();
        if (children == null) {
            return;
        }
        for (File f : children) {
            String name = f.getName().toLowerCase(Locale.ROOT);
            if (name.startsWith(".")) {
                continue;
            }
            if (f.isDirectory()) {
                collect(f, depth + 1, out);
            } else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
                out.add(f);
            }
        }
    }

    private class PhotoAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public Object getItem(int position) {
            return photos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout row = (LinearLayout) convertView;
            if (row == null) {
                row = new LinearLayout(PhotoPickActivity.this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(android.view.Gravity.CENTER_VERTICAL);
                TextView name = new TextView(PhotoPickActivity.this);
                row.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                CheckBox check = new CheckBox(PhotoPickActivity.this);
                check.setFocusable(false);
                check.setClickable(false);
                row.addView(check);
            }
            String path = photos.get(position);
            ((TextView) row.getChildAt(0)).setText(new File(path).getName());
            ((CheckBox) row.getChildAt(1)).setChecked(chosen.contains(path));
            return row;
        }
    }
}
