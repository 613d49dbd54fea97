/*
 * Robolectric tests of LSOSegmentPlayerRunnable: preparing a generated clip, adding a background
 * and exporting, clamping the time range, letting only one player prepare at a time, and releasing
 * the video decoder once its run ends. FrameDecoder4 is also tested on its own. The tests make an
 * eight-frame clip with video(), and one sets TenLineManager's static ready flag and engine size
 * through reflection. Asynchronous answers come through listeners that fill local lists, and the
 * tests wait for them with TestVideos.idleUntil and a 30 s limit. tearDown releases the player, if
 * one was made, and then calls TenLineManager.init().
 */
package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.view.Surface;

import com.lansosdk.stubs.ShadowSurfaceCodec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class LSOSegmentPlayerRunnableTest {

    private Context context;
    private File dir;
    private LSOSegmentPlayerRunnable player;
    /**
     * Filled by prepareAsync's onSuccess; only its first entry is checked.
     */
    private final List<Boolean> prepared = new ArrayList<>();
    /**
     * Export percents in delivery order; only the last one is checked.
     */
    private final List<Integer> percents = new ArrayList<>();
    private String exported;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        LanSoEditorBox.init(context);
        dir = context.getCacheDir();
    }

    @After
    public void tearDown() {
        if (player != null) {
            player.release();
        }
        TenLineManager.init();
    }

    /** A 640x480 H.264 file of 320 ms: eight frames, one every 40 ms. */
    private String video() throws Exception {
        return TestVideos.video(dir, "person.mp4", MediaFormat.MIMETYPE_VIDEO_AVC, 640, 480, 8, 25, 100);
    }

    @Test(timeout = 60000)
    public void segmentsAVideoReplacesItsBackgroundAndExports() throws Exception {
        TestVideos.segmentModels(context, dir);
        // The engine refuses the key: it gives no mask, and without one no frame is captured
        assertNull(TextureInfo.getInstance().rgbaToYuv(new byte[256 * 256 * 4]));
        // Behind the key check: the engine set up at its working size
        ReflectionHelpers.setStaticField(TenLineManager.class, "ready", true);
        // The engine size is forced to 256x256, the same size as the 256 × 256 × 4-byte RGBA
        // buffer passed to rgbaToYuv above.
        ReflectionHelpers.setStaticField(TenLineManager.class, "engineWidth", 256);
        ReflectionHelpers.setStaticField(TenLineManager.class, "engineHeight", 256);

        // A range from 0 to Long.MAX_VALUE is clamped to the clip, giving 320 000 µs.
        player = new LSOSegmentPlayerRunnable(context, video(), 0, Long.MAX_VALUE);
        assertTrue(player.prepare());
        assertEquals(640, player.getWidth());
        assertEquals(480, player.getHeight());
        assertEquals(320_000L, player.getDurationUs());

        player.setSurface(new SurfaceTexture(0), 320, 240);
        player.prepareAsync(new OnPrepareListener() {
            public void onPercent(int percent) {
            }

            public void onSuccess(boolean success) {
                prepared.add(success);
            }
        });
        assertTrue(TestVideos.idleUntil(() -> !prepared.isEmpty(), 30000));
        assertTrue(prepared.get(0));
        // the answer may come as the render thread starts; it takes requests once it runs
        assertTrue(TestVideos.idleUntil(player::isRunning, 30000));
        assertNotNull(player.getSegmentLayer());

        // Each OnAddPathListener answer is stored in order, so added.get(0) belongs to the missing
        // file and added.get(1) to the PNG.
        final List<Boolean> added = new ArrayList<>();
        OnAddPathListener listener = new OnAddPathListener() {
            public void onSuccess(Object result, boolean success) {
                added.add(success);
            }

            public void onPercent(int percent) {
            }
        };
        // a background file that does not exist is not added
        player.setBackGroundPath(new File(dir, "none.png").getPath(), listener);
        assertTrue(TestVideos.idleUntil(() -> !added.isEmpty(), 30000));
        assertFalse(added.get(0));
        assertNull(player.getBackGroundLayer());
        // TestVideos.png returns the path of a 64x48 picture, which is used as the second
        // background.
        player.setBackGroundPath(TestVideos.png(new File(dir, "bg.png"), 64, 48), listener);
        assertTrue(TestVideos.idleUntil(() -> added.size() == 2, 30000));
        assertTrue(added.get(1));
        assertNotNull(player.getBackGroundLayer());

        player.setOnExportProgressListener((us, percent) -> percents.add(percent));
        player.setOnExportCompletedListener(path -> exported = path);
        // The last percent belongs to the frame at 280 000 of 320 000 µs: 280000 × 100 / 320000 =
        // 87.5, and the int received is 87.
        player.startExport(LSOExportType.TYPE_480P);
        assertTrue(TestVideos.idleUntil(() -> exported != null, 30000));
        // every frame of the clip is encoded, one per source frame interval
        assertEquals(8L * ShadowSurfaceCodec.FRAME_BYTES, new File(exported).length());
        // the last frame starts at 280 of the 320 ms
        assertEquals(87, (int) percents.get(percents.size() - 1));
    }

    @Test(timeout = 60000)
    public void prepareClampsTheRangeAndLetsOnlyOnePlayerRunAtATime() throws Exception {
        TestVideos.segmentModels(context, dir);
        String path = video();
        // Starting at 100 000 µs leaves 320 000 − 100 000 = 220 000 µs; the end is clamped to the
        // clip's end.
        player = new LSOSegmentPlayerRunnable(context, path, 100_000L, Long.MAX_VALUE);
        assertTrue(player.prepare());
        assertEquals(220_000L, player.getDurationUs());

        // a reversed range falls back to the whole file, but not while another player runs
        LSOSegmentPlayerRunnable second = new LSOSegmentPlayerRunnable(context, path, 900_000L, 100_000L);
        // This fails while the first player is prepared; once that player is released, the same
        // call succeeds and covers the whole 320 000 µs.
        assertFalse(second.prepare());
        player.release();
        player = second;
        assertTrue(second.prepare());
        assertEquals(320_000L, second.getDurationUs());
    }

    /** The video decoder's output Surface is released, and with it the decoder, once it has been run. */
    private static boolean released(FrameDecoder3 decoder) {
        Surface surface = ReflectionHelpers.getField(decoder, "surface");
        return surface == null || !surface.isValid();
    }

    @Test(timeout = 60000)
    public void theSegmentDecoderReleasesItsVideoDecoderAtItsEnd() throws Exception {
        TestVideos.segmentModels(context, dir);
        player = new LSOSegmentPlayerRunnable(context, video(), 0, Long.MAX_VALUE);
        assertTrue(player.prepare());

        // exportReady is awaited before segmentDecoder is read, so the decoder's run has ended
        // when its surface is checked.
        AtomicBoolean ready = ReflectionHelpers.getField(player, "exportReady");
        assertTrue(TestVideos.idleUntil(ready::get, 30000));
        SegmentDecoder decoder = ReflectionHelpers.getField(player, "segmentDecoder");
        assertTrue(released(decoder.player));
    }

    @Test(timeout = 60000)
    public void aBackgroundVideoDecoderReleasesItsVideoDecoderAtItsEnd() throws Exception {
        MediaSource source = new MediaSource(video());
        assertTrue(source.prepare());
        FrameDecoder4 decoder = new FrameDecoder4(source, source.getDurationUs());
        // The check runs inside the end listener, on the decoder's thread, so the later stop()
        // call cannot affect the recorded result.
        AtomicBoolean releasedAtEnd = new AtomicBoolean();
        CountDownLatch ended = new CountDownLatch(1);
        decoder.setListener(() -> {
            releasedAtEnd.set(released(decoder.player));
            ended.countDown();
        });
        // FrameDecoder4 is a Runnable; it decodes on its own thread until its end listener fires.
        new Thread(decoder).start();

        assertTrue(ended.await(30, TimeUnit.SECONDS));
        assertTrue(releasedAtEnd.get());
        decoder.stop();
    }

    @Test(timeout = 30000)
    public void aMissingVideoIsNotPrepared() throws Exception {
        TestVideos.segmentModels(context, dir);
        // The path points to a file that was never created.
        player = new LSOSegmentPlayerRunnable(context, new File(dir, "none.mp4").getPath(), 0, Long.MAX_VALUE);
        assertFalse(player.prepare());
    }
}
