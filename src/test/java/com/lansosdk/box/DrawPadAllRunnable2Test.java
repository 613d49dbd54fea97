/*
 * Drives DrawPadAllRunnable2, which composes bitmap layers placed on a timeline over a set
 * duration into an mp4 that also carries a silent audio track. Listeners set up by newPad collect
 * progress times, error codes and the completed path into fields. The tests cover a full export
 * checked by frame count and track bytes, a cancel before start that leaves no mp4, and a pad too
 * small to run, which reports error 1206.
 */
package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.os.Looper;

import com.lansosdk.stubs.ShadowFrameEgl14;
import com.lansosdk.stubs.ShadowSampleMuxer;
import com.lansosdk.stubs.ShadowSurfaceCodec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DrawPadAllRunnable2Test {

    private Context context;
    /**
     * Filled by the listeners; JUnit makes a new instance for each test, so these start empty
     * every time.
     */
    private final List<Long> progress = new ArrayList<>();
    private final List<Integer> errors = new ArrayList<>();
    private String completed;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        LanSoEditorBox.init(context);
        // the pad's silent audio track goes to the AAC encoder in PCM frames of 4096 bytes
        TestVideos.passThroughEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, 8192);
    }

    private DrawPadAllRunnable2 newPad(int w, int h, long durationUs) {
        DrawPadAllRunnable2 pad = new DrawPadAllRunnable2(context, w, h, durationUs);
        pad.setOnLanSongSDKProgressListener((ptsUs, percent) -> progress.add(ptsUs));
        pad.setOnLanSongSDKCompletedListener(path -> completed = path);
        pad.setOnLanSongSDKErrorListener(errors::add);
        return pad;
    }

    /**
     * Lists the mp4 files left in the SDK temp folder, so a cancelled run can be shown to have
     * left none.
     */
    private List<String> mp4s() {
        List<String> names = new ArrayList<>();
        for (String name : new File(LanSoEditorBox.getTempFileDir()).list()) {
            if (name.endsWith(".mp4")) {
                names.add(name);
            }
        }
        return names;
    }

    @Test(timeout = 60000)
    public void composesBitmapLayersOnTheTimelineIntoAnMp4() throws Exception {
        // the pad reads back the video and the audio it wrote, to merge them
        ShadowSampleMuxer.setReadBack(true);
        DrawPadAllRunnable2 pad = newPad(480, 480, 2_000_000L);
        // At 25 fps frames come every 40 ms.
        pad.setFrameRate(25);
        // setup must come before layers are added; the pad runs from here on.
        pad.setup();
        assertTrue(pad.isRunning());
        Bitmap bmp = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        assertNotNull(pad.addBitmapLayer(bmp, 0, 1_000_000L));
        assertNotNull(pad.addBitmapLayer(bmp, 500_000L, 2_000_000L));

        assertTrue(pad.start());
        // Waits for either outcome, so a failure shows as an error code rather than a timeout.
        assertTrue(TestVideos.idleUntil(() -> completed != null || !errors.isEmpty(), 30000));

        assertTrue(errors.isEmpty());
        // frames at 0, 40 ms, ... 2 s: 51 of them, each reported, drawn to the encoder and muxed, beside the 2 s
        // of silent audio
        assertEquals(51, progress.size());
        // 2 000 000 / 40 000 = 50 intervals, plus the frame at 0, gives 51 frames, with the last
        // at exactly 2 s.
        assertEquals(2_000_000L, (long) progress.get(50));
        // Each frame swaps the encoder's window surface once.
        assertEquals(51, ShadowFrameEgl14.getWindowSwaps());
        long[] bytes = TestVideos.trackBytes(completed);
        // Track 0 is video and holds one encoded frame's bytes per drawn frame; track 1 is audio.
        assertEquals(51L * ShadowSurfaceCodec.FRAME_BYTES, bytes[0]);
        // Two seconds of 16-bit stereo at 44100 Hz is at least 352800 bytes.
        assertTrue(bytes[1] >= 2 * 44100 * 4);
    }

    @Test(timeout = 30000)
    public void cancelBeforeStartDeletesTheVideoAndReportsNoPath() throws Exception {
        DrawPadAllRunnable2 pad = newPad(480, 480, 1_000_000L);
        pad.setup();
        pad.addBitmapLayer(Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888), 0, 1_000_000L);

        pad.cancel();
        // Runs any callbacks posted to the main looper, so a stray completion or progress report
        // would show below.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(pad.isRunning());
        assertNull(completed);
        assertTrue(progress.isEmpty());
        // The cancelled pad's video file has been deleted.
        assertTrue(mp4s().isEmpty());
    }

    @Test(timeout = 30000)
    public void refusesAPadUnder102400PixelsWithError1206() {
        // 320 × 304 = 97280 pixels, under the 102400 minimum.
        DrawPadAllRunnable2 pad = newPad(320, 300, 1_000_000L);   // aligned to 320x304
        pad.setup();
        // The error reaches the listener through the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(pad.isRunning());
        assertEquals(1, errors.size());
        assertEquals(1206, (int) errors.get(0));
        // A refused pad takes no layers.
        assertNull(pad.addVideoLayer(null, 0, 1_000_000L, false, false));
    }
}
