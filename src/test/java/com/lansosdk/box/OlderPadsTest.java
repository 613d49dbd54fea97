package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import com.lansosdk.stubs.ShadowDirectFrameTexture;
import com.lansosdk.stubs.ShadowFrameEgl14;
import com.lansosdk.stubs.ShadowSurfaceCodec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The older pads, each run on two pictures or two clips at 25 fps. */
@RunWith(RobolectricTestRunner.class)
public class OlderPadsTest {

    private Context context;
    private String out;
    private final List<Long> progress = new ArrayList<>();
    private boolean completed;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        LanSoEditorBox.init(context);
        out = new File(context.getCacheDir(), "out.mp4").getPath();
    }

    /** A 640x480 H.264 clip of {@code frames} frames, one every 40 ms, with a bit rate (the executes refuse one without). */
    private String clip(String name, int frames) throws Exception {
        String path = TestVideos.video(context.getCacheDir(), name, MediaFormat.MIMETYPE_VIDEO_AVC, 640, 480, frames, 25, 100);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_BITRATE, "2000000");
        return path;
    }

    private <T extends DrawPad> T listen(T pad) {
        pad.setDrawPadProgressListener((p, us) -> progress.add(us));
        pad.setDrawPadCompletedListener(p -> completed = true);
        return pad;
    }

    private static List<Long> times(long fromUs, int count) {
        List<Long> times = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            times.add(fromUs + i * 40_000L);
        }
        return times;
    }

    /** The pad ends having encoded one frame at each of {@code times}, reported as it went. */
    private void runsToTheEnd(List<Long> times) throws Exception {
        assertTrue(TestVideos.idleUntil(() -> completed, 30000));
        assertEquals(times, progress);
        assertEquals(times.size(), ShadowFrameEgl14.getWindowSwaps());
        assertEquals(times.size() * (long) ShadowSurfaceCodec.FRAME_BYTES, new File(out).length());
    }

    /** Adds two pictures to the pad started paused and lets it run: every frame of its 2 s is encoded. */
    private void composeTwoPictures(DrawPad pad) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        pad.addBitmapLayer(bmp, null);
        pad.addBitmapLayer(bmp, null);
        pad.resumeRefreshDrawPad();

        // frames at 0, 40 ms, ... 2 s, then the last once more as the pad closes
        List<Long> times = times(0, 51);
        times.add(2_000_000L);
        runsToTheEnd(times);
    }

    @Test(timeout = 60000)
    public void pictureExecuteEncodesEveryFrameOfItsSeconds() throws Exception {
        DrawPadPictureExecute pad = listen(new DrawPadPictureExecute(context, 480, 480, 2, 25, 0, out));
        assertTrue(pad.startDrawPad(true));
        composeTwoPictures(pad);
    }

    @Test(timeout = 60000)
    public void bitmapRunnableEncodesEveryFrameOfItsSeconds() throws Exception {
        DrawPadBitmapRunnable pad = listen(new DrawPadBitmapRunnable(context, 480, 480, 2, 25, 0, out));
        assertTrue(pad.startDrawPad(true));
        composeTwoPictures(pad);
    }

    // The pen and sprite loops wait for each frame's texture signal while the test blocks in adding the second
    // clip: the signal comes at once here, as on a device whose looper runs.

    @Test(timeout = 60000)
    @Config(shadows = ShadowDirectFrameTexture.class)
    public void videoFilterExecuteEndsWithItsVideoPens() throws Exception {
        DrawPadVideoFilterExecute pad = listen(new DrawPadVideoFilterExecute(context, clip("a.mp4", 10), 640, 480, 0, out, null));
        assertTrue(pad.startDrawPad());
        pad.addVideoPen(clip("b.mp4", 10), 320, 240);

        // ten frames at 1/25 s steps from the first, and the last once more as the main video ends
        runsToTheEnd(times(40_000L, 11));
    }

    @Test(timeout = 60000)
    @Config(shadows = ShadowDirectFrameTexture.class)
    public void mediaPoolEndsWithItsVideoSprites() throws Exception {
        MediaPoolVideoExecute pool = new MediaPoolVideoExecute(context, clip("a.mp4", 10), 640, 480, 25, 0, out);
        pool.startMediaPool((p, us) -> progress.add(us), p -> completed = true);
        pool.obtainVideoSprite(clip("b.mp4", 10), 320, 240);

        runsToTheEnd(times(40_000L, 11));
    }

    @Test(timeout = 60000)
    @Config(shadows = ShadowDirectFrameTexture.class)
    public void mediaPoolWhoseVideoFailsMidwayEndsWithoutItsPartialFile() throws Exception {
        // The main video's decoder fails on its fifth sample, as a device codec does on a broken stream.
        String path = TestVideos.video(context.getCacheDir(), "c.mp4", MediaFormat.MIMETYPE_VIDEO_HEVC, 640, 480, 10, 25, 100);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_BITRATE, "2000000");
        AtomicInteger samples = new AtomicInteger();
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_HEVC, new ShadowMediaCodec.CodecConfig(100, 100, (in, o) -> {
            if (samples.incrementAndGet() == 5) {
                throw new IllegalStateException("decode failed");
            }
            o.put(in);
        }));
        MediaPoolVideoExecute pool = new MediaPoolVideoExecute(context, path, 640, 480, 25, 0, out);
        pool.startMediaPool((p, us) -> progress.add(us), p -> completed = true);

        assertTrue(TestVideos.idleUntil(() -> completed, 30000));
        assertFalse(new File(out).exists());
    }

    @Test(timeout = 60000)
    public void videoExecuteDrawsEveryFrameOfItsMainVideo() throws Exception {
        DrawPadVideoExecute pad = listen(new DrawPadVideoExecute(context, clip("a.mp4", 10), 640, 480, 0, null, out));
        assertTrue(pad.startDrawPad());
        pad.addVideoLayer(clip("b.mp4", 10), 320, 240, null);

        // at the main video's own times
        runsToTheEnd(times(0, 10));
    }

    @Test(timeout = 60000)
    public void videoExecuteStartsItsMainVideoAtTheStartGiven() throws Exception {
        DrawPadVideoExecute pad = listen(new DrawPadVideoExecute(context, clip("a.mp4", 10), 200_000L, 640, 480, 0, null, out));
        assertTrue(pad.startDrawPad());

        runsToTheEnd(times(200_000L, 5));
    }

    @Test(timeout = 60000)
    public void concatVideoDrawsBothClips() throws Exception {
        DrawPadConcatVideoRunnable pad = listen(new DrawPadConcatVideoRunnable(context,
                Arrays.asList(new LSOVideoBody(clip("a.mp4", 10)), new LSOVideoBody(clip("b.mp4", 5))), out));
        pad.setIngoreAudio();
        assertTrue(pad.startDrawPad());

        // the second clip 30 ms after the first one's last frame
        List<Long> times = times(0, 10);
        times.addAll(times(390_000L, 5));
        runsToTheEnd(times);
    }
}
