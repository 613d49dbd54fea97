package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import com.lansosdk.stubs.ShadowFrameEgl14;
import com.lansosdk.stubs.ShadowSurfaceCodec;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** The VLog player: it takes a prepared template module; its setup stops at the VLog licence check. */
@RunWith(RobolectricTestRunner.class)
public class LSOVLogPlayerRenderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        LanSoEditorBox.init(context);
    }

    private LSOVLogModule preparedModule() throws Exception {
        // The module takes a file path, so the template JSON is written out and closed before it
        // is read.
        File json = tmp.newFile("vlog.json");
        FileWriter w = new FileWriter(json);
        w.write(AexTemplateTest.JSON);
        w.close();
        LSOVLogModule module = new LSOVLogModule(json.getAbsolutePath());
        // An array lets the listener set the result; null means no answer yet.
        final Boolean[] ok = new Boolean[1];
        module.prepareAsync(context, new OnAexJsonPrepareListener() {
            @Override
            public void onPrepared(boolean isSuccess, Object info) {
                ok[0] = isSuccess;
            }
        });
        // Up to 500 x 10 ms = 5 s, idling the main looper each time so a posted callback can run.
        for (int i = 0; i < 500 && ok[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Boolean.TRUE, ok[0]);
        return module;
    }

    @Test(timeout = 20000)
    public void playerTakesTheModuleAndItsSetupStopsAtTheLicenceCheck() throws Exception {
        LSOVLogPlayerRender player = new LSOVLogPlayerRender(context);
        // 0 means no error has been reported.
        final int[] error = {0};
        player.setOnLanSongSDKErrorListener(new OnLanSongSDKErrorListener() {
            @Override
            public void onLanSongSDKError(int errorCode) {
                error[0] = errorCode;
            }
        });
        final Boolean[] prepared = new Boolean[1];
        OnPrepareListener listener = new OnPrepareListener() {
            @Override
            public void onPercent(int percent) {
            }

            @Override
            public void onSuccess(boolean isSuccess) {
                prepared[0] = isSuccess;
            }
        };
        // Preparing before a surface is set is reported as error 1205.
        player.prepareAsync(listener);
        // The error is delivered through the main looper, so it is idled before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1205, error[0]);

        player.setSurface(new SurfaceTexture(0), 100, 100);
        player.addVLogModule(preparedModule());
        // The duration comes from the module's template: 2 s.
        assertEquals(2000000L, player.getDurationUs());

        // Without the VLog licence the render thread builds no window surface: setup is refused
        // and preparing then fails.
        assertFalse(player.setup());
        player.prepareAsync(listener);
        // This is asserted without idling, so the failure answer must come synchronously from
        // prepareAsync.
        assertEquals(Boolean.FALSE, prepared[0]);
    }

    /** What the render thread does once setup has passed the VLog check: one layer per body, then the export. */
    @Test(timeout = 60000)
    public void behindTheLicenceCheckTheTemplateIsExportedFrameByFrame() throws Exception {
        TestVideos.passThroughEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, 8192);
        final LSOVLogPlayerRender player = new LSOVLogPlayerRender(context);
        player.setSurface(new SurfaceTexture(0), 100, 100);
        player.addVLogModule(preparedModule());
        final List<Long> progress = new ArrayList<>();
        final String[] done = new String[1];
        player.setOnLanSongSDKExportProgressListener((ptsUs, percent) -> progress.add(ptsUs));
        player.setOnLanSongSDKExportCompletedListener(path -> done[0] = path);
        // The swap counter is global; it is cleared so only this export's swaps are counted.
        ShadowFrameEgl14.reset();

        // setupLayers and exportVideo need a current EGL context on their thread, as the render
        // thread would have.
        Thread thread = new Thread(() -> {
            EglCore egl = new EglCore(1);
            egl.createPbuffer(100, 100);
            egl.makeCurrent();
            // eglCore is set before setupLayers, which runs with it already in place.
            ReflectionHelpers.setField(player, "eglCore", egl);
            ReflectionHelpers.callInstanceMethod(player, "setupLayers");
            ((AtomicBoolean) ReflectionHelpers.getField(player, "exporting")).set(true);
            ReflectionHelpers.callInstanceMethod(player, "exportVideo");
        });
        thread.start();
        assertTrue(TestVideos.idleUntil(() -> done[0] != null, 30000));
        // The picture clip and the text each become a layer; 25 frames a second from 0 to 2 s are encoded.
        // The mixed audio cannot be merged here, so the video is delivered as it is.
        assertEquals(2, ((List<?>) ReflectionHelpers.getField(player, "layers")).size());
        // 0 to 2 s at 25 fps is 0, 40, ... 2000 ms: 51 frames, one swap each.
        assertEquals(51, ShadowFrameEgl14.getWindowSwaps());
        // One more progress report than frames; the last one is at the full 2_000_000 us.
        assertEquals(52, progress.size());
        assertEquals(2000000L, (long) progress.get(51));
        // Each of the 51 encoded frames adds FRAME_BYTES to the file.
        assertEquals(51L * ShadowSurfaceCodec.FRAME_BYTES, new File(done[0]).length());
    }
}
