package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lansosdk.VLog.LSOVLogAsset;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** A VLog template module: prepared from the json the test writes, its clip replaced. */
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
        module.prepareAsync(context, (isSuccess, info) -> {
            result[0] = isSuccess;
            result[1] = info;
        });
        TestVideos.idleUntil(() -> result[0] != null, 5000);
        return result;
    }

    @Test(timeout = 20000)
    public void moduleIsPreparedWithItsClipsAndAClipIsReplaced() throws Exception {
        LSOVLogModule module = new LSOVLogModule(TestVideos.text(tmp.newFile("vlog.json"), AexTemplateTest.JSON));
        Object[] result = prepare(module);
        assertEquals(Boolean.TRUE, result[0]);
        assertSame(module, result[1]);
        assertEquals(2000000L, module.getDurationUs());
        // The image layer is the one replaceable clip; the text layer is not a clip.
        assertEquals(1, module.getVLogAssetList().size());
        LSOVLogAsset clip = module.getVLogAssetList().get(0);
        assertEquals(20, clip.width);

        assertTrue(clip.updatePathWithStart(TestVideos.png(tmp.newFile("clip.png"), 40, 40), 0));
        assertFalse(clip.updatePathWithStart(new File(tmp.getRoot(), "none.mp4").getAbsolutePath(), 0));
    }

    @Test(timeout = 20000)
    public void aTemplateThatIsNotJsonIsReportedWithItsError() throws Exception {
        Object[] result = prepare(new LSOVLogModule(TestVideos.text(tmp.newFile("bad.json"), "not json")));
        assertEquals(Boolean.FALSE, result[0]);
        assertTrue(String.valueOf(result[1]).contains("parse json error"));
    }
}
