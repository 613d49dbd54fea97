/*
 * Robolectric tests of ExtractVideoFrame on generated clips: by frame count, by a list of times,
 * by a fixed interval, with a decoder that throws, and with a missing file. Each test builds its
 * extractor through extractor(), which sends every frame's bitmap and timestamp into the shared
 * lists and counts completion callbacks. The test then starts it and idles until a callback
 * arrives before checking timestamps, bitmap sizes and isRunning.
 */
package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.lansosdk.stubs.ShadowDirectFrameTexture;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDirectFrameTexture.class)
public class ExtractVideoFrameTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Synchronized lists and an atomic counter, since the callbacks may arrive on a thread other
     * than the one asserting.
     */
    private final List<Long> times = Collections.synchronizedList(new ArrayList<Long>());
    private final List<Bitmap> bitmaps = Collections.synchronizedList(new ArrayList<Bitmap>());
    private final AtomicInteger completed = new AtomicInteger();

    @Before
    public void setUp() {
        LanSoEditorBox.init(RuntimeEnvironment.getApplication());
    }

    /**
     * Appends bitmap and pts together in each progress callback, so bitmaps.get(i) belongs to
     * times.get(i); any other listener, such as the error one, is added by the caller.
     */
    private ExtractVideoFrame extractor(String path) {
        ExtractVideoFrame extract = new ExtractVideoFrame(RuntimeEnvironment.getApplication(), path);
        extract.setOnExtractProgressListener((bmp, ptsUs) -> {
            bitmaps.add(bmp);
            times.add(ptsUs);
        });
        extract.setOnExtractCompletedListener(v -> completed.incrementAndGet());
        return extract;
    }

    @Test(timeout = 60000)
    public void extractsTheChosenNumberOfFramesAtTheSetSize() throws Exception {
        // 50 frames at 25 fps: five frames means every tenth one.
        ExtractVideoFrame extract = extractor(TestVideos.video(dir.getRoot(), "a.mp4", "video/avc", 640, 360, 50, 25, 64));
        // Requested bitmap size; every delivered bitmap must be exactly 160x96.
        extract.setBitmapWH(160, 96);
        extract.setExtractSomeFrame(5);
        extract.start();

        assertTrue(TestVideos.idleUntil(() -> completed.get() > 0, 30000));
        // At 40 ms a frame, frames 0, 10, 20, 30 and 40 sit at 0, 0.4, 0.8, 1.2 and 1.6 s.
        assertEquals(Arrays.asList(0L, 400000L, 800000L, 1200000L, 1600000L), times);
        for (Bitmap bmp : bitmaps) {
            assertEquals(160, bmp.getWidth());
            assertEquals(96, bmp.getHeight());
        }
        // Exactly one completion, and the extractor reports itself stopped afterwards.
        assertEquals(1, completed.get());
        assertFalse(extract.isRunning());
    }

    @Test(timeout = 60000)
    public void aTimeListGivesTheFirstFrameAtOrAfterEachTimeThenStops() throws Exception {
        // Frames every 40 ms; the size is the video's own, rounded to multiples of 32.
        ExtractVideoFrame extract = extractor(TestVideos.video(dir.getRoot(), "b.mp4", "video/avc", 200, 100, 50, 25, 64));
        extract.setExtractFrame(new ArrayList<Long>(Arrays.asList(300000L, 1000000L, 1500000L)));
        extract.start();

        assertTrue(TestVideos.idleUntil(() -> completed.get() > 0, 30000));
        // 300 ms lies between frame 7 (280 ms) and frame 8 (320 ms), giving 320 ms; 1 s is frame
        // 25 exactly; 1.5 s lies between 1.48 and 1.52 s, giving 1.52 s.
        assertEquals(Arrays.asList(320000L, 1000000L, 1520000L), times);
        // 200x100 becomes 192x96: 192 is 6 * 32 and 96 is 3 * 32.
        assertEquals(192, bitmaps.get(0).getWidth());
        assertEquals(96, bitmaps.get(0).getHeight());
    }

    @Test(timeout = 60000)
    public void aTimeIntervalGivesEachFrameOnceFromTheFirst() throws Exception {
        // 2 s at 25 fps, a frame every 0.5 s: the first at or after 0, 0.5, 1 and 1.5 s.
        ExtractVideoFrame extract = extractor(TestVideos.video(dir.getRoot(), "c.mp4", "video/avc", 200, 100, 50, 25, 64));
        extract.setExtractIntervalWithTimeUs(500000);
        extract.start();

        assertTrue(TestVideos.idleUntil(() -> completed.get() > 0, 30000));
        // 0.5 s falls between frames at 0.48 and 0.52 s, so 520 000; 1 s is frame 25; 1.5 s again
        // gives 1.52 s.
        assertEquals(Arrays.asList(0L, 520000L, 1000000L, 1520000L), times);
    }

    @Test(timeout = 60000)
    public void aDecoderThatFailsMidwayIsReportedAsAnError() throws Exception {
        // The clip's decoder fails on its fifth sample, as a device codec does on a broken stream.
        String path = TestVideos.video(dir.getRoot(), "d.mp4", "video/avc", 200, 100, 50, 25, 64);
        AtomicInteger samples = new AtomicInteger();
        // Registers an AVC decoder whose per-sample callback copies input to output until the
        // counter reaches 5, then throws.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> {
            if (samples.incrementAndGet() == 5) {
                throw new IllegalStateException("decode failed");
            }
            out.put(in);
        }));
        AtomicInteger errors = new AtomicInteger();
        ExtractVideoFrame extract = extractor(path);
        extract.setOnExtractVideoFrameErrorListener(v -> errors.incrementAndGet());
        extract.setExtractSomeFrame(5);
        extract.start();

        // Either kind of callback ends the wait, so a completion arriving instead of an error
        // still fails the assertions below.
        assertTrue(TestVideos.idleUntil(() -> errors.get() + completed.get() > 0, 30000));
        // The condition never holds, so this just idles 200 ms more, letting a late second error
        // or completion show up in the counts.
        TestVideos.idleUntil(() -> false, 200);
        assertEquals(1, errors.get());
        assertEquals(0, completed.get());
        assertFalse(extract.isRunning());
    }

    @Test(timeout = 60000)
    public void aMissingFileGivesNoSizeAndNoFrames() throws Exception {
        ExtractVideoFrame extract = extractor(dir.getRoot() + "/missing.mp4");
        extract.setExtractSomeFrame(5);
        extract.start();

        // The size query already answers -1 right after start, because the missing file gives no
        // width.
        assertEquals(-1, extract.getBitmapWidth());
        TestVideos.idleUntil(() -> false, 200);
        assertFalse(extract.isRunning());
        assertTrue(times.isEmpty());
        assertEquals(0, completed.get());
    }
}
