package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaFormat;
import android.os.Looper;

import com.lansosdk.stubs.ShadowSurfaceCodec;
import com.lansosdk.stubs.ShadowTrackExtractor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LSOCameraRunnableTest {

    private Context context;
    private LSOCameraRunnable camera;
    private final List<long[]> progress = new ArrayList<>();
    private final List<Integer> errors = new ArrayList<>();
    private String recorded;
    private Bitmap picture;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        LanSoEditorBox.init(context);
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(16384, 16384, (in, out) -> out.put(in)));
        // a microphone giving 10 ms of silence per read
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean block) {
                sleep(10);
                return size;
            }
        });
    }

    @After
    public void tearDown() {
        if (camera != null) {
            camera.release();
            for (int i = 0; i < 200 && camera.isRunning(); i++) {
                sleep(5);
            }
        }
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? 270 : 90;
        ShadowCamera.addCameraInfo(id, info);
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Lets {@code ms} pass: Robolectric's clock, which the runnable reads, moves with the real one,
     * and the main looper, where the listeners are called, runs.
     */
    private static void idleFor(long ms) {
        for (long t = 0; t < ms; t += 5) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            sleep(5);
        }
    }

    private LSOCameraRunnable startFrontCamera() {
        camera = new LSOCameraRunnable(context, 720, 1280);
        camera.setFrontCamera(true);
        camera.setDisplaySurface(new SurfaceTexture(0), 720, 1280);
        camera.setOnRecordProgressListener(new OnRecordProgressListener() {
            @Override
            public void onRecordProgress(long current, long total) {
                progress.add(new long[] {current, total});
            }
        });
        camera.setOnRecordCompletedListener(new OnRecordCompletedListener() {
            @Override
            public void onRecordCompleted(String path) {
                recorded = path;
            }
        });
        camera.setOnLanSongSDKErrorListener(new OnLanSongSDKErrorListener() {
            @Override
            public void onLanSongSDKError(int code) {
                errors.add(code);
            }
        });
        assertTrue(camera.start());
        return camera;
    }

    @Test(timeout = 60000)
    public void recordsTwoSegmentsIntoOneMp4AndTakesAPicture() {
        startFrontCamera();
        assertTrue(camera.isRunning());
        idleFor(800); // the camera settles after 15 preview frames

        camera.startRecord();
        idleFor(600);
        camera.pauseRecord();
        idleFor(300);
        camera.startRecord();
        idleFor(600);
        camera.pauseRecord();
        idleFor(300);

        List<LSORecordFile> files = camera.getRecordFiles();
        assertEquals(2, files.size());
        long sum = 0;
        int samples = 0;
        for (LSORecordFile f : files) {
            assertTrue(f.durationUs > 0);
            sum += f.durationUs;
            // what the muxed segment holds, for the extractor that joins them
            long[] times = new long[(int) (f.durationUs / 40_000L)];
            for (int i = 0; i < times.length; i++) {
                times[i] = i * 40_000L;
            }
            MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 720, 1280);
            video.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1024);
            samples += times.length;
            ShadowTrackExtractor.addTrack(f.path, video, times, ShadowSurfaceCodec.FRAME_BYTES);
        }
        assertEquals(sum, camera.getRecordDurationUs());

        // progress gives the segment's time and the total; the last is the end of segment 2
        long[] last = progress.get(progress.size() - 1);
        assertEquals(files.get(1).durationUs, last[0]);
        assertEquals(sum, last[1]);

        camera.stopRecordAsync();
        while (recorded == null) {
            idleFor(20);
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
            idleFor(20);
        }
        assertEquals(1088, picture.getWidth());
        assertEquals(1920, picture.getHeight());
    }

    @Test(timeout = 30000)
    public void refusesAudioThatIsMissingAndHasNoSegmentToDelete() {
        LSOCameraRunnable idle = new LSOCameraRunnable(context, 720, 1280);
        assertNull(idle.addAudio(new File(context.getCacheDir(), "missing.mp3").getPath(), true));
        assertFalse(idle.deleteLastRecord());
        assertTrue(idle.getRecordFiles().isEmpty());
    }
}
