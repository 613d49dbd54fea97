package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.Surface;

import com.lansosdk.stubs.ShadowSurfaceCodec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DrawPadCameraRunnableTest {

    private Context context;
    private final List<Long> progress = new ArrayList<>();
    private boolean completed;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        LanSoEditorBox.init(context);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
    }

    /** Lets {@code ms} pass on Robolectric's clock and the real one, running the main looper. */
    private static void idleFor(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 5) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            Thread.sleep(5);
        }
    }

    @Test(timeout = 60000)
    public void recordsTheCameraLayerAtTheEncoderFrameRate() throws Exception {
        String path = new File(context.getCacheDir(), "camera.mp4").getPath();
        DrawPadCameraRunnable pad = new DrawPadCameraRunnable(context, 480, 640);
        pad.setCameraParam(false, null);
        pad.setDisplaySurface(null, new Surface(new SurfaceTexture(0)));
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
        assertTrue(pad.startDrawPad());
        assertTrue(pad.getCameraLayer() != null);
        idleFor(1200);
        pad.stopDrawPad();
        idleFor(200);

        assertFalse(progress.isEmpty());
        // frame n is stamped n * 1 s / 25
        for (int i = 0; i < progress.size(); i++) {
            assertEquals(i * 40_000L, (long) progress.get(i));
        }
        assertTrue(completed);
        assertEquals(progress.size() * (long) ShadowSurfaceCodec.FRAME_BYTES, new File(path).length());
    }
}
