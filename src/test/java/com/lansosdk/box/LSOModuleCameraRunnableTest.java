package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.Surface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
public class LSOModuleCameraRunnableTest {

    private Context context;
    private LSOModuleCameraRunnable camera;
    private final List<long[]> progress = new ArrayList<>();
    private final List<Integer> errors = new ArrayList<>();
    private String recorded;
    private boolean moduleReady;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        LanSoEditorBox.init(context);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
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

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Lets ms pass on the real clock while the main looper, where the listeners run, turns. */
    private static void idleFor(long ms) {
        for (long t = 0; t < ms; t += 5) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            sleep(5);
        }
    }

    @Test(timeout = 60000)
    public void recordsTheCameraOverAPictureModuleUntilTheModuleEnds() {
        LSOCamModule module = new LSOCamModule();
        module.setBackGroundBitmap(Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888));
        module.setDurationUs(1_000_000);
        module.setOnLanSongSDKCompressListener(new OnLanSongSDKCompressListener() {
            @Override
            public void onCompressProgress(int current, int total, int index) {
            }

            @Override
            public void onCompressCompleted() {
                moduleReady = true;
            }
        });
        module.start();
        while (!moduleReady) {
            idleFor(10);
        }

        camera = new LSOModuleCameraRunnable(context, 720, 1280);
        camera.setBackCamera(Robolectric.buildActivity(Activity.class).setup().get(), true);
        camera.setDisplaySurface(720, 1280, new Surface(new SurfaceTexture(0)));
        camera.setModule(module);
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
        camera.startPreview();
        idleFor(800); // the camera settles after its first preview frames
        assertTrue(camera.isRunning());

        camera.startRecord();
        while (recorded == null) {
            idleFor(20);
        }
        assertTrue(errors.toString(), errors.isEmpty());
        assertTrue(new File(recorded).length() > 0);
        // progress rises to just past the module's 1 s, where recording ends by itself
        assertTrue(progress.size() > 10);
        assertTrue(progress.get(0)[0] < progress.get(progress.size() - 1)[0]);
        long[] last = progress.get(progress.size() - 1);
        assertTrue(last[0] > 1_000_000 && last[0] < 1_500_000);
        assertEquals(1_000_000, last[1]);
        // the written frames' times rise (a frame the clock did not advance for is not written:
        // -1); a post delivers the newest time, so one time can come twice
        long previous = -1;
        for (long[] p : progress) {
            if (p[0] >= 0) {
                assertTrue(p[0] >= previous);
                previous = p[0];
            }
        }
        for (int i = 0; i < 100 && camera.isRunning(); i++) {
            idleFor(10);
        }
        assertFalse(camera.isRunning());
    }
}
