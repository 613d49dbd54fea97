/*
 * Robolectric tests of LSOCameraLiveRunnable and LSOSegmentLiveRunnable at a 720x1280 portrait
 * composition. They cover NV21 data out at a width aligned to 16, a camera switch across preview
 * sizes, a video added as a layer of its extracted frames, and the segmentation composition
 * switched to landscape. Each runnable sits in a field so tearDown can release it and wait until
 * it stops, whatever the test's outcome.
 */
package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.os.Looper;

import com.lansosdk.stubs.ShadowFrameEgl14;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The live camera composition (LSOCameraLiveRunnable) and its NV21 data out; its segmentation variant
 * (LSOSegmentLiveRunnable) adding a video.
 */
@RunWith(RobolectricTestRunner.class)
public class LSOCameraLiveRunnableTest {

    private LSOCameraLiveRunnable live;
    private LSOSegmentLiveRunnable segmentLive;

    @After
    public void tearDown() throws Exception {
        if (live != null) {
            live.release();
            TestVideos.waitWhile(live::isRunning);
        }
        if (segmentLive != null) {
            segmentLive.release();
            TestVideos.waitWhile(segmentLive::isRunning);
        }
    }

    @Test(timeout = 60000)
    public void dataOutDeliversNv21FramesOfTheAlignedSizeAfterThirtyDrawnFrames() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LanSoEditorBox.init(context);
        TestVideos.cameras(2);

        final List<int[]> frames = new ArrayList<>();
        live = new LSOCameraLiveRunnable(context, 720, 1280);
        live.setFrontCamera(true);
        live.setDisplaySurface(new SurfaceTexture(0), 720, 1280);
        // 360 is no multiple of 16: the frames come at the nearest one, 368
        live.setOnPlayerDataOutListener(360, 640, new OnPlayerDataOutListener() {
            @Override
            public void onFrameNv21(byte[] data, int w, int h, long timestamp) {
                synchronized (frames) {
                    // Records buffer length, width, height and the EGL window swap count at the
                    // moment each frame arrives; the list is locked because the test loop reads it
                    // at the same time.
                    frames.add(new int[] {data.length, w, h, ShadowFrameEgl14.getWindowSwaps()});
                }
            }
        });
        assertTrue(live.start());
        assertTrue(live.isRunning());
        // Advances the main looper and sleeps until three frames have arrived, or until the 60 s
        // timeout ends the test.
        while (true) {
            synchronized (frames) {
                if (frames.size() >= 3) {
                    break;
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        int[] first = frames.get(0);
        // 360 lies exactly halfway between 352 and 368, and the width comes out at 368.
        assertEquals(368, first[1]);
        assertEquals(640, first[2]);
        // An NV21 frame holds a full luma plane plus a half-size interleaved chroma plane: 368 *
        // 640 * 3 / 2 = 353 280 bytes.
        assertEquals(368 * 640 * 3 / 2, first[0]);
        // the first 29 drawn frames go to the display only
        assertEquals(30, first[3]);
    }

    @Test(timeout = 60000)
    public void keepsDrawingAfterSwitchingToACameraOfAnotherPreviewSize() {
        Context context = RuntimeEnvironment.getApplication();
        LanSoEditorBox.init(context);
        TestVideos.cameras(2);
        // the front camera previews at 640x480; the back one at 1280x720, which it alone offers
        Runnable restore = TestVideos.offer720p(0);
        try {
            live = new LSOCameraLiveRunnable(context, 720, 1280);
            live.setFrontCamera(true);
            live.setDisplaySurface(new SurfaceTexture(0), 720, 1280);
            assertTrue(live.start());
            TestVideos.idleFor(800);
            live.changeCamera();
            TestVideos.idleFor(1500); // the back camera's frames are drawn
            assertTrue(live.isRunning());
        } finally {
            restore.run();
        }
    }

    @Test(timeout = 60000)
    public void segmentLiveAddsAVideoAsTheBitmapLayerOfItsExtractedFrames() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LanSoEditorBox.init(context);
        TestVideos.cameras(2);
        // 10 frames at 25 fps and 640x480; the added layer's original size must match the clip.
        String path = TestVideos.video(context.getCacheDir(), "green.mp4", MediaFormat.MIMETYPE_VIDEO_AVC,
                640, 480, 10, 25, 100);

        segmentLive = new LSOSegmentLiveRunnable(context, 720, 1280);
        segmentLive.setDisplaySurface(new SurfaceTexture(0), 720, 1280);
        assertTrue(segmentLive.start());
        final List<Object> added = new ArrayList<>();
        // forced through the frame extractor, whose bitmap layer is added once it has all frames
        segmentLive.addGreenFileAsync(path, true, new OnAddPathListener() {
            @Override
            public void onSuccess(Object result, boolean success) {
                added.add(result);
            }

            @Override
            public void onPercent(int percent) {
            }
        });
        assertTrue(TestVideos.idleUntil(() -> !added.isEmpty(), 20000));
        // The layer keeps the clip's 640x480 as its original size, not the 720x1280 composition.
        BitmapCamLayer layer = (BitmapCamLayer) added.get(0);
        assertEquals(640, layer.originalWidth);
        assertEquals(480, layer.originalHeight);
    }

    @Test(timeout = 60000)
    public void segmentLiveSwitchedToALandscapeRatioLaysOutTheCameraAndBackgroundAnew() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LanSoEditorBox.init(context);
        TestVideos.cameras(2);
        String picture = TestVideos.png(new File(context.getCacheDir(), "back.png"), 64, 64);

        segmentLive = new LSOSegmentLiveRunnable(context, 720, 1280);
        segmentLive.setDisplaySurface(new SurfaceTexture(0), 720, 1280);
        assertTrue(segmentLive.start());
        assertTrue(segmentLive.setBackGroundBitmapPath(picture));
        // The background is added asynchronously, so the test waits for that to finish before
        // taking its layer.
        assertTrue(TestVideos.idleUntil(() -> !segmentLive.isBackGroundAdding(), 5000));
        LSOCamLayer background = segmentLive.getBackGroundLayer();

        segmentLive.setSurface(1280, 720, new SurfaceTexture(0), 1280, 720);
        // The camera layer takes up the new width asynchronously, so the test polls for up to 3 s;
        // the next assertion fails if the width never arrives.
        TestVideos.idleUntil(() -> segmentLive.getCameraLayer().getCompWidth() == 1280, 3000);
        assertEquals(1280, segmentLive.getCameraLayer().getCompWidth());
        assertEquals(720, segmentLive.getCameraLayer().getCompHeight());
        // The background layer taken before the switch is the same object, now laid out at the new
        // size as well.
        assertEquals(1280, background.getCompWidth());
        assertEquals(720, background.getCompHeight());
    }
}
