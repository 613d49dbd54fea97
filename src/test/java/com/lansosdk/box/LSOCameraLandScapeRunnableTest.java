/*
 * Robolectric tests of LSOCameraLandScapeRunnable at 1280x720: recording two segments and joining
 * them on stop, and drawing on after a switch to a camera with another preview size. The camera
 * sits in a field so tearDown can release whatever a test started and wait until it stops running,
 * even when an assertion fails.
 */
package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.SurfaceTexture;

import com.lansosdk.stubs.ShadowSurfaceCodec;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The landscape camera (LSOCameraLandScapeRunnable): its own render loop, recorder hand-off and stop task. */
@RunWith(RobolectricTestRunner.class)
public class LSOCameraLandScapeRunnableTest {

    private LSOCameraLandScapeRunnable camera;

    @After
    public void tearDown() {
        if (camera != null) {
            camera.release();
            // Waits until isRunning turns false, so the next test does not start while this camera
            // is still running.
            TestVideos.waitWhile(camera::isRunning);
        }
    }

    @Test(timeout = 60000)
    public void recordsTwoSegmentsAndStopJoinsThemIntoOneMp4() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LanSoEditorBox.init(context);
        TestVideos.cameras(2);
        TestVideos.recorder();
        final List<long[]> progress = new ArrayList<>();
        final String[] recorded = {null};
        camera = new LSOCameraLandScapeRunnable(context, 1280, 720);
        camera.setDisplaySurface(new SurfaceTexture(0), 1280, 720);
        camera.setOnRecordProgressListener((current, total) -> progress.add(new long[] {current, total}));
        camera.setOnRecordCompletedListener(path -> recorded[0] = path);
        assertTrue(camera.start());
        TestVideos.idleFor(800);

        // The helper is given the start and pause methods to record the two segments with.
        TestVideos.recordTwoSegments(camera::startRecord, camera::pauseRecord);

        List<LSORecordFile> files = camera.getRecordFiles();
        assertEquals(2, files.size());
        long sum = 0;
        int samples = 0;
        for (LSORecordFile f : files) {
            sum += f.durationUs;
            // Adds up each segment's sample count; the joined file is expected to hold all of
            // them.
            samples += TestVideos.recordedSegment(f, 1280, 720);
        }
        // The total record duration equals the sum of the segment durations, and so does the total
        // in the last progress callback.
        assertEquals(sum, camera.getRecordDurationUs());
        long[] last = progress.get(progress.size() - 1);
        assertEquals(sum, last[1]);

        camera.stopRecordAsync();
        while (recorded[0] == null) {
            TestVideos.idleFor(20);
        }
        // One FRAME_BYTES block per sample across both segments, e.g. 20 + 15 samples give 35 *
        // FRAME_BYTES bytes.
        assertEquals(samples * (long) ShadowSurfaceCodec.FRAME_BYTES, new File(recorded[0]).length());
    }

    @Test(timeout = 60000)
    public void keepsDrawingAfterSwitchingToACameraOfAnotherPreviewSize() {
        Context context = RuntimeEnvironment.getApplication();
        LanSoEditorBox.init(context);
        TestVideos.cameras(2);
        // the back camera previews at 320x240; the front one at 1280x720, which it alone offers
        Runnable restore = TestVideos.offer720p(1);
        // A static setting of the rear camera layer, set before the camera is built.
        RearCameraLayer.sizeType = LSOCameraSizeType.TYPE_1080P;
        try {
            camera = new LSOCameraLandScapeRunnable(context, 1280, 720);
            camera.setDisplaySurface(new SurfaceTexture(0), 1280, 720);
            assertTrue(camera.start());
            TestVideos.idleFor(800);
            camera.changeCamera();
            TestVideos.idleFor(1500); // the front camera's frames are drawn
            assertTrue(camera.isRunning());
        } finally {
            // Only restore runs here; the camera itself is released in tearDown.
            restore.run();
        }
    }
}
