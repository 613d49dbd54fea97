package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaFormat;
import android.os.Looper;

import com.lansosdk.stubs.ShadowSurfaceCodec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScaleExecuteTest {

    private Context context;
    private String out;
    private final List<Long> progress = new ArrayList<>();
    private boolean completed;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        LanSoEditorBox.init(context);
        out = new File(context.getCacheDir(), "scaled.mp4").getPath();
    }

    /** A 640x480 H.264 file: ten frames, one every 40 ms. */
    private String video() throws Exception {
        return TestVideos.video(context.getCacheDir(), "in.mp4", MediaFormat.MIMETYPE_VIDEO_AVC, 640, 480, 10, 25, 100);
    }

    private ScaleExecute newScale(String path) {
        ScaleExecute scale = new ScaleExecute(context, path);
        scale.setScaleProgessListener((ex, us) -> progress.add(us));
        scale.setScaleCompletedListener(ex -> completed = true);
        return scale;
    }

    private void runToTheEnd(ScaleExecute scale) throws Exception {
        scale.start();
        assertTrue(TestVideos.idleUntil(() -> completed, 30000));
    }

    @Test(timeout = 60000)
    public void scalesAVideoIntoTheOutputPath() throws Exception {
        ScaleExecute scale = newScale(video());
        scale.setOutputPath(out);
        scale.setScaleSize(320, 240, 0);
        runToTheEnd(scale);

        // every frame is reported with its source time and encoded once into the output
        assertEquals(Arrays.asList(0L, 40_000L, 80_000L, 120_000L, 160_000L, 200_000L, 240_000L, 280_000L,
                320_000L, 360_000L), progress);
        assertEquals(10L * ShadowSurfaceCodec.FRAME_BYTES, new File(out).length());
    }

    @Test(timeout = 60000)
    public void aCutKeepsTheFramesFromItsStartToItsEndAndABackwardCutIsIgnored() throws Exception {
        ScaleExecute scale = newScale(video());
        scale.setOutputPath(out);
        scale.setCutDuration(80_000L, 200_000L);
        scale.setCutDuration(300_000L, 100_000L);
        runToTheEnd(scale);

        assertEquals(Arrays.asList(80_000L, 120_000L, 160_000L, 200_000L), progress);
        assertEquals(4L * ShadowSurfaceCodec.FRAME_BYTES, new File(out).length());
    }

    @Test(timeout = 30000)
    public void aMissingVideoEndsTheThreadWithoutOutput() throws Exception {
        ScaleExecute scale = newScale(new File(context.getCacheDir(), "none.mp4").getPath());
        scale.setOutputPath(out);
        scale.start();
        scale.join();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(progress.isEmpty());
        assertFalse(completed);
        assertFalse(new File(out).exists());
    }
}
