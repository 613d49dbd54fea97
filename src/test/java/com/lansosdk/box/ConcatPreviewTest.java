package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.ConcurrentSkipListSet;

/** The concat previews, each on two pictures, timed by their playback clock. */
@RunWith(RobolectricTestRunner.class)
public class ConcatPreviewTest {
    private Context context;
    private final ConcurrentSkipListSet<Long> drawnUs = new ConcurrentSkipListSet<>();
    private final boolean[] done = new boolean[1];

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        LanSoEditorBox.init(context);
    }

    private static LSOBitmapAsset picture() throws Exception {
        return new LSOBitmapAsset(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
    }

    /**
     * After the first frame, at 0, moves the clock on in steps of stepMs past the end (not running the main looper,
     * to which the previews post each frame); by then a frame at the end, or within a frame (40 ms) of it, is drawn.
     */
    private void playsThrough(long durationUs, long stepMs) throws Exception {
        for (int i = 0; i < 1000 && drawnUs.isEmpty(); i++) {
            TestVideos.sleep(10);
        }
        assertEquals(0L, (long) drawnUs.first());
        for (long ms = 0; ms <= durationUs / 1000; ms += stepMs) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(stepMs));
            TestVideos.sleep(10);
        }
        for (int i = 0; i < 1000 && drawnUs.last() < durationUs - 40000; i++) {
            TestVideos.sleep(10);
        }
        assertTrue(drawnUs.toString(), drawnUs.last() >= durationUs - 40000);
        assertTrue(TestVideos.idleUntil(() -> done[0], 10000));
    }

    @Test(timeout = 60000)
    public void theViewRenderPlaysItsPicturesToTheEnd() throws Exception {
        DrawPadConcatViewRender render = new DrawPadConcatViewRender(context);
        render.updateDrawPadSize(480, 480);
        render.setSurface(new Surface(new SurfaceTexture(0)));
        render.setPreviewLooping(false);
        render.setOnLanSongSDKThreadProgressListener((us, percent) -> drawnUs.add(us));
        render.setOnLanSongSDKCompletedListener(path -> done[0] = true);
        assertTrue(render.setup());
        // each picture is 1.5 s long and starts 1 s before the end of the one before: 2 s in all
        assertNotNull(render.concatBitmapLayer(picture(), 1500000));
        assertNotNull(render.concatBitmapLayer(picture(), 1500000));
        assertTrue(render.startPreview());
        playsThrough(2000000, 20);
        assertEquals(2000000L, render.getDurationUs());
    }

    @Test(timeout = 60000)
    public void theCompositionRenderPlaysItsPicturesToTheEnd() throws Exception {
        LSOConcatCompositionRender render = new LSOConcatCompositionRender(context);
        render.setSurface(new Surface(new SurfaceTexture(0)), 480, 480);
        render.setLooping(false);
        render.setOnLanSongBeforeRenderFrameListener(drawnUs::add);
        render.setOnPlayCompletedListener(() -> done[0] = true);
        assertTrue(render.setup());
        render.addConcatLayerListAsync(Arrays.<LSOAsset>asList(picture(), picture()), null);
        // a picture shows for 30 s
        assertTrue(TestVideos.idleUntil(() -> render.getDurationUs() == 60000000L, 10000));
        render.startPreview(false);
        playsThrough(60000000, 500);
        render.cancel();
    }

    @Test
    public void aJpgPictureWhoseExifGivesNoSizeTakesItsSizeFromTheFile() throws Exception {
        // a picture under a .jpg name whose EXIF has no width or length, as a PNG's has none
        String path = TestVideos.png(new File(context.getCacheDir(), "page.jpg"), 64, 48);
        LSOBitmapAsset asset = new LSOBitmapAsset(path);
        assertEquals(64, asset.getWidth());
        assertEquals(48, asset.getHeight());
    }
}
