/*
 * Robolectric tests of camera previews driven by a module: LSOModuleCameraRunnable records the
 * camera over an LSOCamModule until the module's duration is reached, and LSOSegYTCameraRunnable
 * must destroy its background and logo layers on release. The first test starts the module and
 * waits for its compress-completed callback before handing it to the camera. It then starts the
 * preview, records until the completion listener gives a path, and checks the progress values, the
 * camera's own stop, and that the microphone can be used by a new LSOAudioRecorder. The second
 * test reads private layer fields by reflection before release and checks their destroyed flags
 * afterwards.
 */
package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class LSOModuleCameraRunnableTest {

    private Context context;
    private LSOModuleCameraRunnable camera;
    private final List<long[]> progress = new ArrayList<>();
    private final List<Integer> errors = new ArrayList<>();
    private String recorded;
    /**
     * Set only from the module's onCompressCompleted; setModule is not called until it is true.
     */
    private boolean moduleReady;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        LanSoEditorBox.init(context);
        TestVideos.cameras(1);
        TestVideos.recorder();
    }

    @After
    public void tearDown() {
        if (camera != null) {
            camera.release();
            TestVideos.waitWhile(camera::isRunning);
        }
    }

    @Test(timeout = 60000)
    public void recordsTheCameraOverAPictureModuleUntilTheModuleEnds() {
        LSOCamModule module = new LSOCamModule();
        module.setBackGroundBitmap(Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888));
        // 1 000 000 µs, so the progress total below is expected to be exactly this value.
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
        // module.start() finishes its work on another thread; the loop waits for its callback.
        while (!moduleReady) {
            TestVideos.idleFor(10);
        }

        camera = new LSOModuleCameraRunnable(context, 720, 1280);
        // setBackCamera needs an Activity; Robolectric builds one and takes it through its
        // lifecycle setup.
        camera.setBackCamera(Robolectric.buildActivity(Activity.class).setup().get(), true);
        camera.setDisplaySurface(720, 1280, new Surface(new SurfaceTexture(0)));
        camera.setModule(module);
        camera.setOnRecordProgressListener((current, total) -> progress.add(new long[] {current, total}));
        camera.setOnRecordCompletedListener(path -> recorded = path);
        camera.setOnLanSongSDKErrorListener(errors::add);
        // The microphone is turned on so the test can later check that it was released.
        camera.setRecordMic(true);
        camera.startPreview();
        TestVideos.idleFor(800); // the camera settles after its first preview frames
        assertTrue(camera.isRunning());

        camera.startRecord();
        while (recorded == null) {
            TestVideos.idleFor(20);
        }
        assertTrue(errors.toString(), errors.isEmpty());
        assertTrue(new File(recorded).length() > 0);
        // progress rises to just past the module's 1 s, where recording ends by itself
        assertTrue(progress.size() > 10);
        assertTrue(progress.get(0)[0] < progress.get(progress.size() - 1)[0]);
        long[] last = progress.get(progress.size() - 1);
        // The last current time must lie between 1.0 and 1.5 s, and the total must equal the
        // module's duration exactly.
        assertTrue(last[0] > 1_000_000 && last[0] < 1_500_000);
        assertEquals(1_000_000, last[1]);
        // the written frames' times rise (a frame the clock did not advance for is not written:
        // -1); a post delivers the newest time, so one time can come twice
        long previous = -1;
        // Entries of -1 are skipped; the other times may repeat but never fall.
        for (long[] p : progress) {
            if (p[0] >= 0) {
                assertTrue(p[0] >= previous);
                previous = p[0];
            }
        }
        // Allows up to 100 × 10 ms = 1 s for the runnable to stop after the recording completes.
        for (int i = 0; i < 100 && camera.isRunning(); i++) {
            TestVideos.idleFor(10);
        }
        assertFalse(camera.isRunning());
        // the microphone was let go at the module's end: no capture thread is left, and a recorder
        // started afterwards gets the microphone's samples
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            assertFalse(thread instanceof AudioCaptureThread);
        }
        // A fresh recorder run for 200 ms must write a file longer than 44 bytes.
        LSOAudioRecorder recorder = new LSOAudioRecorder();
        recorder.start();
        TestVideos.idleFor(200);
        assertTrue(new File(recorder.stop()).length() > 44);
    }

    @Test(timeout = 60000)
    public void segYTPreviewLetsGoOfItsBackgroundAndLogoLayersWhenItEnds() throws Exception {
        LSOSegmentModule module = new LSOSegmentModule();
        module.setBackGroundBitmap(Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888));
        module.setDurationUs(1_000_000);
        LSOSegYTCameraRunnable preview = new LSOSegYTCameraRunnable(context, 720, 1280);
        preview.setBackCamera(Robolectric.buildActivity(Activity.class).setup().get(), true);
        preview.setDisplaySurface(720, 1280, new Surface(new SurfaceTexture(0)));
        preview.setSegmentModule(module);
        preview.setBitmapLogo(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888), LSOLayerPosition.LEFT_TOP);
        preview.startPreview();
        TestVideos.idleFor(500);
        assertTrue(preview.isRunning());
        // Both layers are captured before release, so the same objects can be checked after
        // release.
        Layer background = (Layer) field(LSOSegYTCameraRunnable.class, "mBitmapLayer").get(preview);
        Layer logo = (Layer) field(LSOSegYTCameraRunnable.class, "mLogoLayer").get(preview);

        preview.release();
        TestVideos.waitWhile(preview::isRunning);
        // A further 100 ms passes after the thread stops before the destroyed flags are read.
        TestVideos.idleFor(100);
        // Layer holds destroyed as an AtomicBoolean; both the background and the logo must have it
        // set.
        Field destroyed = field(Layer.class, "destroyed");
        assertTrue(((AtomicBoolean) destroyed.get(background)).get());
        assertTrue(((AtomicBoolean) destroyed.get(logo)).get());
    }

    /**
     * getDeclaredField finds only fields declared by owner itself, not inherited ones, so the
     * declaring class must be named; setAccessible makes private fields readable.
     */
    private static Field field(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
