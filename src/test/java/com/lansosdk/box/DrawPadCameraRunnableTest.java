/*
 * Robolectric tests that drive DrawPadCameraRunnable against test cameras and a pass-through video
 * encoder. They check the recorded progress timestamps, the output file size and the completion
 * callback, and that drawing goes on after a camera switch. Each test configures the pad, starts
 * it, lets time pass with TestVideos.idleFor, then stops it, so the listeners fill the fields
 * before the assertions read them.
 */
package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.view.Surface;

import com.lansosdk.stubs.ShadowSurfaceCodec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DrawPadCameraRunnableTest {

    private Context context;
    /**
     * Holds the currentTimeUs of each progress callback in arrival order; the loop below checks
     * entry i against i * 40 000 µs.
     */
    private final List<Long> progress = new ArrayList<>();
    /**
     * Set by the completed listener; it must be true once stopDrawPad has run and the 200 ms idle
     * after it has passed.
     */
    private boolean completed;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        LanSoEditorBox.init(context);
        // The second test calls cameras(2) itself on top of this single-camera setup.
        TestVideos.cameras(1);
        TestVideos.passThroughEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, 1024);
    }

    @Test(timeout = 60000)
    public void recordsTheCameraLayerAtTheEncoderFrameRate() throws Exception {
        String path = new File(context.getCacheDir(), "camera.mp4").getPath();
        DrawPadCameraRunnable pad = new DrawPadCameraRunnable(context, 480, 640);
        pad.setCameraParam(false, null);
        pad.setDisplaySurface(null, new Surface(new SurfaceTexture(0)));
        // Encoder at 480x640, 1 000 000 bit/s and 25 fps; 25 fps is where the 40 ms step between
        // progress timestamps comes from.
        pad.setEncoderEnable(480, 640, 1_000_000, 25, path);
        pad.setDrawPadProgressListener(new onDrawPadProgressListener() {
            @Override
            public void onProgress(DrawPad v, long currentTimeUs) {
                progress.add(currentTimeUs);
            }
        });
        pad.setDrawPadCompletedListener(new onDrawPadCompletedListener() {
            @Override
            public void onCompleted(DrawPad v) {
                completed = true;
            }
        });
        // The camera layer is checked only after startDrawPad has returned true.
        assertTrue(pad.startDrawPad());
        assertTrue(pad.getCameraLayer() != null);
        TestVideos.idleFor(1200);
        pad.stopDrawPad();
        // Lets the completion listener fire before the assertions read completed.
        TestVideos.idleFor(200);

        assertFalse(progress.isEmpty());
        // frame n is stamped n * 1 s / 25
        for (int i = 0; i < progress.size(); i++) {
            assertEquals(i * 40_000L, (long) progress.get(i));
        }
        assertTrue(completed);
        // The file is expected to hold exactly one FRAME_BYTES block per progress callback, e.g.
        // 30 callbacks give 30 * FRAME_BYTES bytes.
        assertEquals(progress.size() * (long) ShadowSurfaceCodec.FRAME_BYTES, new File(path).length());
    }

    @Test(timeout = 60000)
    public void keepsDrawingAfterSwitchingToACameraOfAnotherPreviewSize() throws Exception {
        TestVideos.cameras(2);
        // the back camera previews at 640x480; the front one at 1280x720, which it alone offers
        Runnable restore = TestVideos.offer720p(1);
        DrawPadCameraRunnable pad = new DrawPadCameraRunnable(context, 480, 640);
        try {
            pad.setCameraParam(false, null);
            pad.setDisplaySurface(null, new Surface(new SurfaceTexture(0)));
            assertTrue(pad.startDrawPad());
            TestVideos.idleFor(800);
            // The switch comes after 800 ms of drawing with the first camera, so the pad is
            // already running when the preview size changes.
            pad.getCameraLayer().changeCamera();
            TestVideos.idleFor(1500); // the front camera's frames are drawn
            assertTrue(pad.isRunning());
        } finally {
            // Stopping in finally, ahead of restore, ends the pad's run even when an assertion
            // fails.
            pad.stopDrawPad();
            TestVideos.idleFor(200);
            restore.run();
        }
    }
}
