/*
 * Robolectric tests that drive LSOCameraRunnable through a front-camera preview, two recorded
 * segments joined by a final stop, and a picture; a switch to a camera with another preview size;
 * and calls on an instance that was never started. Each started test builds the runnable through
 * startFrontCamera, whose listeners fill the progress, errors, recorded and picture fields from
 * other threads. The test bodies poll those fields with TestVideos.idleFor until they are set.
 * tearDown releases the camera and waits until isRunning turns false, so no render thread outlives
 * its test.
 */
package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;

import com.lansosdk.stubs.ShadowSampleMuxer;
import com.lansosdk.stubs.ShadowSurfaceCodec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LSOCameraRunnableTest {

    private Context context;
    private LSOCameraRunnable camera;
    /**
     * Each entry is {current, total} in microseconds as the progress listener passes them; only
     * the last entry is checked.
     */
    private final List<long[]> progress = new ArrayList<>();
    private final List<Integer> errors = new ArrayList<>();
    private String recorded;
    private Bitmap picture;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        LanSoEditorBox.init(context);
        TestVideos.cameras(2);
        TestVideos.recorder();
    }

    @After
    public void tearDown() {
        if (camera != null) {
            camera.release();
            TestVideos.waitWhile(camera::isRunning);
        }
    }

    /**
     * Every listener is set before start(), so no early callback is lost; start must return true.
     */
    private LSOCameraRunnable startFrontCamera() {
        camera = new LSOCameraRunnable(context, 720, 1280);
        camera.setFrontCamera(true);
        camera.setDisplaySurface(new SurfaceTexture(0), 720, 1280);
        camera.setOnRecordProgressListener((current, total) -> progress.add(new long[] {current, total}));
        camera.setOnRecordCompletedListener(path -> recorded = path);
        camera.setOnLanSongSDKErrorListener(errors::add);
        assertTrue(camera.start());
        return camera;
    }

    @Test(timeout = 60000)
    public void recordsTwoSegmentsIntoOneMp4AndTakesAPicture() {
        startFrontCamera();
        assertTrue(camera.isRunning());
        TestVideos.idleFor(800); // the camera settles after 15 preview frames

        ShadowSampleMuxer.reset();
        TestVideos.recordTwoSegments(camera::startRecord, camera::pauseRecord);

        List<LSORecordFile> files = camera.getRecordFiles();
        assertEquals(2, files.size());
        // the first segment's sound, 44.1 kHz stereo from the microphone, ends within one of the audio encoder's
        // 16384-byte input buffers (93 ms) of its last frame: the mic starts before the first frame, stops after the last
        long[] lastUs = {-1, -1}; // video, audio
        // Index 1 of a muxer sample is read as its time and index 2 as its byte size; a size of
        // exactly FRAME_BYTES counts as video, any other size as audio.
        for (long[] sample : ShadowSampleMuxer.samples()) {
            int kind = sample[2] == ShadowSurfaceCodec.FRAME_BYTES ? 0 : 1;
            // The first time lower than the last one of its kind is taken as segment 2's start, so
            // only segment 1's last video and audio times are kept.
            if (sample[1] < lastUs[kind]) {
                break; // the second segment begins
            }
            lastUs[kind] = sample[1];
        }
        // The allowed gap is 16384 bytes at 176400 bytes per second (44100 Hz × 2 channels × 2
        // bytes), which is 92879 µs.
        assertEquals(lastUs[0], lastUs[1], 16384 * 1000000L / 176400);
        long sum = 0;
        int samples = 0;
        for (LSORecordFile f : files) {
            assertTrue(f.durationUs > 0);
            sum += f.durationUs;
            // recordedSegment returns a sample count for the segment; the total predicts the
            // joined file's size below.
            samples += TestVideos.recordedSegment(f, 720, 1280);
        }
        // The runnable's total must equal the segment durations' sum exactly, with no rounding
        // allowed.
        assertEquals(sum, camera.getRecordDurationUs());

        // progress gives the segment's time and the total; the last is the end of segment 2
        long[] last = progress.get(progress.size() - 1);
        assertEquals(files.get(1).durationUs, last[0]);
        assertEquals(sum, last[1]);

        camera.stopRecordAsync();
        // If the completion listener never fires, this loop ends only at the 60 s test timeout.
        while (recorded == null) {
            TestVideos.idleFor(20);
        }
        assertTrue(errors.isEmpty());
        // the segments' samples, joined into one file
        assertEquals(samples * (long) ShadowSurfaceCodec.FRAME_BYTES, new File(recorded).length());

        camera.takePictureAsync(new OnTakePictureListener() {
            @Override
            public void onTakePicture(Bitmap bmp) {
                picture = bmp;
            }
        });
        while (picture == null) {
            TestVideos.idleFor(20);
        }
        // The picture is checked at 1088x1920, not at the 720x1280 given to the constructor.
        assertEquals(1088, picture.getWidth());
        assertEquals(1920, picture.getHeight());
    }

    @Test(timeout = 60000)
    public void keepsDrawingAfterSwitchingToACameraOfAnotherPreviewSize() {
        // the front camera previews at 320x240; the back one at 1280x720, which it alone offers
        Runnable restore = TestVideos.offer720p(0);
        // A static field, so it is assigned before startFrontCamera builds the runnable.
        RearCameraLayer.sizeType = LSOCameraSizeType.TYPE_1080P;
        try {
            startFrontCamera();
            TestVideos.idleFor(800);
            camera.changeCamera();
            TestVideos.idleFor(1500); // the back camera settles, then its frames are drawn
            assertTrue(camera.isRunning());
            assertTrue(errors.isEmpty());
        } finally {
            restore.run();
        }
    }

    @Test(timeout = 30000)
    public void refusesAudioThatIsMissingAndHasNoSegmentToDelete() {
        // This instance gets no surface and no start() call, so these calls are answered without a
        // render thread.
        LSOCameraRunnable idle = new LSOCameraRunnable(context, 720, 1280);
        // A path to a file that does not exist gives null; with no segment recorded,
        // deleteLastRecord gives false and the list stays empty.
        assertNull(idle.addAudio(new File(context.getCacheDir(), "missing.mp3").getPath(), true));
        assertFalse(idle.deleteLastRecord());
        assertTrue(idle.getRecordFiles().isEmpty());
    }
}
