package com.obmemex.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class MyCarAppTest {

    @Test
    public void startPreparesImagesColumnsAndFolders() {
        MyCarApp app = MyCarApp.getInstance();
        assertTrue(ImageLoader.getInstance().isInited());
        assertNotNull(app.options);
        // 1080 px wide at density 3: (1080 - 90) / 3
        assertEquals(330, app.getW());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "QKCAR").isDirectory());
        assertFalse(app.isIsloginBLE());
    }
}
