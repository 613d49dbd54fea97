package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;


import com.lansosdk.VLog.LSOVLogAsset;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;

/** A VLog template module: prepared from the json the test writes, its clip replaced; the VLog licence check. */
@RunWith(RobolectricTestRunner.class)
public class VLogTemplateTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        LanSoEditorBox.init(context);
    }

    private Object[] prepare(LSOVLogModule module) throws Exception {
        final Object[] result = new Object[2];
        module.prepareAsync(context, new OnAexJsonPrepareListener() {
            @Override
            public void onPrepared(boolean isSuccess, Object info) {
                result[0] = isSuccess;
                result[1] = info;
            }
        });
        for (int i = 0; i < 500 && result[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result;
    }

    @Test(timeout = 20000)
    public void moduleIsPreparedWithItsClipsAndAClipIsReplaced() throws Exception {
        File json = tmp.newFile("vlog.json");
        FileWriter w = new FileWriter(json);
        w.write(AexTemplateTest.JSON);
        w.close();
        LSOVLogModule module = new LSOVLogModule(json.getAbsolutePath());
        Object[] result = prepare(module);
        assertEquals(Boolean.TRUE, result[0]);
        assertSame(module, result[1]);
        assertEquals(2000000L, module.getDurationUs());
        // The image layer is the one replaceable clip; the text layer is not a clip.
        assertEquals(1, module.getVLogAssetList().size());
        LSOVLogAsset clip = module.getVLogAssetList().get(0);
        assertEquals(20, clip.width);

        File png = tmp.newFile("clip.png");
        FileOutputStream out = new FileOutputStream(png);
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        assertTrue(clip.updatePathWithStart(png.getAbsolutePath(), 0));
        assertFalse(clip.updatePathWithStart(new File(tmp.getRoot(), "none.mp4").getAbsolutePath(), 0));
    }

    @Test(timeout = 20000)
    public void aTemplateThatIsNotJsonIsReportedWithItsError() throws Exception {
        File bad = tmp.newFile("bad.json");
        FileWriter w = new FileWriter(bad);
        w.write("not json");
        w.close();
        Object[] result = prepare(new LSOVLogModule(bad.getAbsolutePath()));
        assertEquals(Boolean.FALSE, result[0]);
        assertTrue(String.valueOf(result[1]).contains("parse json error"));
    }

    @Test
    public void theVLogLicenceCheckRefuses() {
        assertFalse(TimeUtil.isVLogEnabled());
    }
}
