/*
 * Runs the crop render of one video layer on its own thread, against a Robolectric main looper
 * whose clock the tests move by hand. A 2 s video at 25 fps becomes a layer sized the way the
 * editor sizes layers. Listeners record play progress, completion and error codes into fields that
 * the helpers read. The tests check that a crop given in percent maps to pixels, that a first
 * start draws one frame and pauses, and that a second start plays to the end. They also check that
 * a seek shows its frame and play resumes from there, and that a layer without a composition size
 * is refused with error 1200.
 */
package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.os.Looper;

import com.lansosdk.stubs.ShadowFrameEgl14;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LSOLayerCropRenderTest {

    private Context context;
    /**
     * Play timestamps in microseconds, in the order the listener received them.
     */
    private final List<Long> progress = new ArrayList<>();
    private final List<Integer> errors = new ArrayList<>();
    /**
     * Set by the completion listener; play() stops stepping as soon as it is set.
     */
    private boolean completed;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        LanSoEditorBox.init(context);
    }

    // A 640x360 video of 2 s at 25 fps, as the editor hands it out as a layer.
    private ThumbnailVideoLayer videoLayer() throws Exception {
        String path = TestVideos.video(context.getCacheDir(), "clip.mp4", MediaFormat.MIMETYPE_VIDEO_AVC,
                640, 360, 50, 25, 32);
        MediaSource media = new MediaSource(path);
        assertTrue(media.prepare());
        // The layer reads its video through this meta, which comes from the shared holder and has
        // to be prepared first.
        VideoMeta meta = ExportHolder.getInstance().getOrCreate(media);
        meta.prepare();
        ThumbnailVideoLayer layer = new ThumbnailVideoLayer(meta, 7, context);
        // Composition and view take the video's own size; a layer without this sizing is refused,
        // as the last test shows.
        layer.setCompAndViewSize(640, 360, 640, 360);
        return layer;
    }

    private LSOLayerCropRender newRender(LSOLayer layer) {
        LSOLayerCropRender render = new LSOLayerCropRender(context, layer);
        render.setOnPlayProgressListener(new OnLanSongSDKPlayProgressListener() {
            @Override
            public void onLanSongSDKPlayProgress(long ptsUs, int percent) {
                progress.add(ptsUs);
            }
        });
        render.setOnPlayCompletedListener(new OnLanSongSDKPlayCompletedListener() {
            @Override
            public void onLanSongSDKPlayCompleted() {
                completed = true;
            }
        });
        render.setOnErrorListener(new OnLanSongSDKErrorListener() {
            @Override
            public void onLanSongSDKError(int code) {
                errors.add(code);
            }
        });
        return render;
    }

    // Lets the render run while the clock moves on in 40 ms steps.
    private void play(LSOLayerCropRender render, int steps) throws InterruptedException {
        // Each step moves the looper clock by 40 ms, one frame at 25 fps, and sleeps 20 ms of real
        // time so the render thread can draw. 200 steps cover 8 s of clock time, well past the 2 s
        // clip.
        for (int i = 0; i < steps && !completed; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            Thread.sleep(20);
        }
        // A last idle delivers any callbacks still queued once stepping ends.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Waits, with the clock standing still, until the render has drawn and paused.
    private void awaitPaused(LSOLayerCropRender render, int swaps) throws InterruptedException {
        // The clock is not advanced here, so playback cannot move on; the loop only waits until
        // the render is paused and has made at least the given number of window swaps.
        while (render.isPlaying() || ShadowFrameEgl14.getWindowSwaps() < swaps) {
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void finish(LSOLayerCropRender render) throws InterruptedException {
        // The render thread is waited out so that it does not outlive the test.
        render.release();
        while (render.isRunning()) {
            Thread.sleep(5);
        }
    }

    @Test(timeout = 60000)
    public void showsTheCroppedLayerThenPlaysItToTheEnd() throws Exception {
        ThumbnailVideoLayer layer = videoLayer();
        LSOLayerCropRender render = newRender(layer);
        render.setSurface(new SurfaceTexture(0), 360, 360);
        // The arguments are x, y, width and height as fractions: 0.25 x 640 = 160, 0.5 x 640 = 320
        // and 1 x 360 = 360.
        render.setCropRectPercent(0.25f, 0f, 0.5f, 1f);
        assertEquals(160f, layer.getCropRect().x, 0f);
        assertEquals(320f, layer.getCropRect().width, 0f);
        assertEquals(360f, layer.getCropRect().height, 0f);

        // the first start shows the first frame and holds it
        render.start();
        assertTrue(render.isRunning());
        awaitPaused(render, 1);
        // The duration is known once the first start has read the video: 50 frames at 25 fps.
        assertEquals(2000000L, render.getDurationUs());
        // The frame held is the one at time 0.
        assertEquals(Long.valueOf(0), progress.get(progress.size() - 1));

        // the second plays on to the end
        int shown = ShadowFrameEgl14.getWindowSwaps();
        render.start();
        play(render, 200);
        assertTrue(completed);
        assertFalse(render.isPlaying());
        // Play ends on the clip's duration, 2000000 us.
        assertEquals(Long.valueOf(2000000), progress.get(progress.size() - 1));
        // Timestamps never go backwards during play.
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.toString(), progress.get(i) >= progress.get(i - 1));
        }
        assertTrue(progress.size() > 5);
        // Playing made more than five window swaps beyond the frame shown while paused.
        assertTrue(ShadowFrameEgl14.getWindowSwaps() > shown + 5);
        finish(render);
    }

    @Test(timeout = 60000)
    public void aSeekShowsThatFrameAndPlayGoesOnFromThere() throws Exception {
        LSOLayerCropRender render = newRender(videoLayer());
        render.setSurface(new SurfaceTexture(0), 640, 360);
        render.start();
        awaitPaused(render, 1);

        int shown = ShadowFrameEgl14.getWindowSwaps();
        // A seek while paused draws one more frame, so the wait is for one swap beyond the count
        // before it.
        render.seekToTimeUs(1500000);
        awaitPaused(render, shown + 1);
        // Cleared so that the first entry recorded is the first one after resuming.
        progress.clear();
        render.start();
        play(render, 200);
        assertTrue(completed);
        // Play resumes at or after the seek time, not from the start.
        assertTrue(progress.toString(), progress.get(0) >= 1500000);
        assertEquals(Long.valueOf(2000000), progress.get(progress.size() - 1));
        finish(render);
    }

    @Test(timeout = 60000)
    public void aLayerTheEditorHasNotSetUpIsRefused() throws Exception {
        // the editor sizes a layer before handing it out; this one was not
        LSOLayerCropRender render = newRender(new ThumbnailVideoLayer(videoLayer().source, 7, context));
        render.setSurface(new SurfaceTexture(0), 640, 360);
        render.start();
        // The error is delivered through the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, errors.size());
        // Refusal reports code 1200, and the render thread does not keep running.
        assertEquals(Integer.valueOf(1200), errors.get(0));
        assertFalse(render.isRunning());
    }
}
