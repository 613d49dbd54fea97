/*
 * Robolectric tests of layer rules shared by pad layers (Layer, BitmapLayer, VideoFrameLayer) and
 * composition layers (LSOLayer, LSOCamLayer and their subclasses). They cover display time
 * windows, hiding and reshowing a decoding layer, frame timing in a bitmap list, scale types and
 * preset positions, ready waits that must end when initialisation ran first, release of filters
 * and scaled copies, z-order on a DrawPadViewRunnable, and crop passes. Most tests step layers by
 * hand with no render thread: set the time, apply animations or transforms, then draw. Private
 * state is read with ReflectionHelpers, and the two shownAt overloads give both layer families the
 * same time query.
 */
package com.lansosdk.box;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaFormat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LayerRulesTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private static Bitmap bitmap(int w, int h) {
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    }

    /** A picture layer on a 720x1280 pad, as the pads make them. */
    private static BitmapLayer padLayer(int w, int h) {
        // The 720x1280 pad size is the size that the position and scale checks below are computed
        // from.
        return new BitmapLayer(bitmap(w, h), 720, 1280, null, DrawPadUpdateMode.AUTO_FLUSH);
    }

    /**
     * The time is set before isShownNow is asked, because the answer is taken at the layer's
     * current time.
     */
    private static boolean shownAt(Layer layer, long timeUs) {
        layer.setCurrentTimeUs(timeUs);
        return layer.isShownNow();
    }

    private static boolean shownAt(LSOLayer layer, long timeUs) {
        layer.onTimeChanged(timeUs);
        return layer.isDisplayAtCurrentTime();
    }

    @Test
    public void layersShowOnlyInsideTheirTimeWindows() {
        BitmapLayer layer = padLayer(200, 100);
        // Before any range is added, the layer is shown even at 50 s.
        assertTrue(shownAt(layer, 50_000_000L));
        layer.addDisplayTimeRange(1_000_000L, 2_000_000L);
        layer.addDisplayTimeRange(4_000_000L, 3_000_000L);   // ends before it starts: ignored
        assertFalse(shownAt(layer, 999_999L));
        // The window includes both ends: 1 000 000 and 2 000 000 are shown, 2 000 001 is not.
        assertTrue(shownAt(layer, 1_000_000L));
        assertTrue(shownAt(layer, 2_000_000L));
        assertFalse(shownAt(layer, 2_000_001L));
        // 3.5 s falls only inside the reversed range, which was not added.
        assertFalse(shownAt(layer, 3_500_000L));
        // INVISIBLE hides the layer even at a time inside its window.
        layer.setVisibility(Layer.INVISIBLE);
        assertFalse(shownAt(layer, 1_500_000L));

        LSOBitmapLayer lso = new LSOBitmapLayer(bitmap(200, 100));
        lso.setSourceEndTimeUs(10_000_000L);
        lso.setStartTimeOfComp(1_000_000L);
        lso.setDisplayDurationUs(2_000_000L);
        // The start is 1 s and the duration 2 s, so the layer shows from 1 000 000 to 3 000 000
        // µs, both ends included.
        assertFalse(shownAt(lso, 999_999L));
        assertTrue(shownAt(lso, 1_000_000L));
        assertTrue(shownAt(lso, 3_000_000L));
        assertFalse(shownAt(lso, 3_000_001L));
        // looping runs to the end of the composition
        lso.setLooping(true);
        // Here the looping duration is 10 000 000 (the source end set above) − 1 000 000 (the
        // start) = 9 000 000 µs.
        assertEquals(9_000_000L, lso.getDisplayDurationUs());
        assertTrue(shownAt(lso, 8_000_000L));
        lso.setVisibility(false);
        assertFalse(shownAt(lso, 2_000_000L));
    }

    @Test
    public void aVideoFrameLayerCanBeShownAgainAfterHiding() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Ten 16x16 frames at 25 per second, 40 ms apart.
        String path = TestVideos.video(context.getCacheDir(), "v.mp4", MediaFormat.MIMETYPE_VIDEO_AVC, 16, 16, 10, 25, 384);
        VideoFrameLayer layer = new VideoFrameLayer(context, 16, 16, 720, 1280, null, DrawPadUpdateMode.AUTO_FLUSH);
        // 400 000 µs equals ten 40 ms frames.
        layer.lastTimestamp = 400_000L;
        LSOVideoOption option = new LSOVideoOption(path);
        List<Integer> framesOut = new ArrayList<>();
        // Records each frame's width and returns the data unchanged, so framesOut.size() counts
        // the frames passed out.
        option.frameOutListener = (data, width, height, rotation) -> {
            framesOut.add(width);
            return data;
        };
        layer.applyOption(option);
        layer.prepare();
        // shown at 0 ms until the frame at 40 ms is read ahead of its time; hidden while holding it: the decoder is
        // dropped; shown again once that frame is due
        int[] visibility = {Layer.VISIBLE, Layer.VISIBLE, Layer.VISIBLE, Layer.INVISIBLE, Layer.VISIBLE};
        // Five steps: three visible at 0, one hidden at 0, then one visible again at 80 000 µs.
        long[] times = {0, 0, 0, 0, 80_000L};
        int framesBeforeHiding = 0;
        for (int i = 0; i < visibility.length; i++) {
            layer.setVisibility(visibility[i]);
            layer.setCurrentTimeUs(times[i]);
            layer.applyAnimations();
            layer.drawContent();
            if (visibility[i] == Layer.INVISIBLE) {
                framesBeforeHiding = framesOut.size();
            }
            TestVideos.sleep(100);   // the decoder fills its buffer
        }
        layer.release();
        assertTrue(framesBeforeHiding > 0);
        // framesOut must not grow after the hidden step, including at the later visible step at 80
        // 000 µs.
        assertEquals(framesBeforeHiding, framesOut.size());
    }

    @Test
    public void aBitmapListFrameLastsOneInterval() {
        ArrayList<Bitmap> frames = new ArrayList<>();
        for (int w = 10; w <= 40; w += 10) {
            frames.add(bitmap(w, 10));
        }
        // Four pictures 10 to 40 pixels wide, each held for 100 000 µs.
        BitmapLayer layer = new BitmapLayer(frames, 100_000L, false, 720, 1280, DrawPadUpdateMode.AUTO_FLUSH);
        layer.prepare();
        int[] widths = new int[9];
        for (int i = 0; i < widths.length; i++) {   // a frame every 40 ms, the pictures 100 ms apart
            layer.setCurrentTimeUs(i * 40_000L);
            layer.applyAnimations();
            widths[i] = layer.getLayerWidth();
        }
        // The picture index is the time divided by 100 ms, rounded down: 0, 40 and 80 ms give 10;
        // 120 and 160 ms give 20; 200 to 280 ms give 30; 320 ms gives 40.
        assertArrayEquals(new int[]{10, 10, 10, 20, 20, 30, 30, 30, 40}, widths);
    }

    @Test
    public void scaleTypesAndPresetPositionsFollowThePad() {
        BitmapLayer layer = padLayer(200, 100);
        layer.prepare();
        layer.setScaleType(LSOScaleType.VIDEO_SCALE_TYPE);
        // A 200x100 picture fitted to the 720 width gives 720 × 100 / 200 = 360 in height.
        assertSize(720, 360, layer.getScaleWidth(), layer.getScaleHeight());
        layer.setPosition(LSOLayerPosition.RIGHT_BOTTOM);
        // Positions are centres: x = 720 − 720/2 = 360 and y = 1280 − 360/2 = 1100.
        assertSize(360, 1100, layer.getPositionX(), layer.getPositionY());
        layer.setPosition(LSOLayerPosition.LEFT_TOP);
        assertSize(360, 180, layer.getPositionX(), layer.getPositionY());
        layer.setScaleType(LSOScaleType.CROP_FILL_COMPOSITION);
        // Here the height is fitted to 1280 instead, so the width becomes 1280 × 2 = 2560.
        assertSize(2560, 1280, layer.getScaleWidth(), layer.getScaleHeight());
        layer.setScaleType(LSOScaleType.FILL_COMPOSITION);
        assertSize(720, 1280, layer.getScaleWidth(), layer.getScaleHeight());
        // a preset given before the layer is prepared is applied when it is
        BitmapLayer logo = padLayer(200, 100);
        logo.setPosition(LSOLayerPosition.RIGHT_TOP);
        logo.prepare();
        // The unscaled 200x100 logo is centred at 720 − 100 = 620 and 100/2 = 50.
        assertSize(620, 50, logo.getPositionX(), logo.getPositionY());

        LSOBitmapLayer lso = new LSOBitmapLayer(bitmap(200, 100));
        lso.setCompAndViewSize(1080, 1920, 1080, 1920);
        lso.setScaleType(LSOScaleType.VIDEO_SCALE_TYPE);
        assertSize(1080, 540, lso.getScaleWidth(), lso.getScaleHeight());
        lso.setPosition(LSOLayerPosition.RIGHT_BOTTOM);
        // The 1080x540 picture is centred at 1080/2 = 540 and 1920 − 540/2 = 1650.
        assertSize(540, 1650, lso.getPositionX(), lso.getPositionY());
        lso.setScaleType(LSOScaleType.CROP_FILL_COMPOSITION);
        assertSize(3840, 1920, lso.getScaleWidth(), lso.getScaleHeight());
        lso.setScaleType(LSOScaleType.ORIGINAL);
        lso.setPosition(LSOLayerPosition.LEFT_BOTTOM);
        // ORIGINAL keeps 200x100, so LEFT_BOTTOM puts its centre at 100 and 1920 − 50 = 1870.
        assertSize(100, 1870, lso.getPositionX(), lso.getPositionY());
    }

    @Test(timeout = 30000)
    public void videoLayersReadyWaitCountsAnInitThatRanBefore() throws Exception {
        // the render thread sets a video layer up, then waits for it to be ready before it draws it
        MediaSource[] sources = new MediaSource[4];
        for (int i = 0; i < sources.length; i++) {
            sources[i] = new MediaSource(TestVideos.video(dir.getRoot(), i + ".mp4",
                    MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240, 25, 25, 16));
            assertTrue(sources[i].prepare());
        }
        // Four layer classes, each given its own source.
        LSOCamLayer[] layers = {new MediaVideoLayer(sources[0], null, 1.0f),
                new MediaVideoLayerPlain(sources[1], 1.0f), new VideoPlayerLayer(sources[2], 1.0f),
                new VideoPlayerLayer2(RuntimeEnvironment.getApplication(), sources[3])};
        for (LSOCamLayer layer : layers) {
            layer.setCompAndViewSize(720, 1280, 720, 1280);
            layer.initLayer();
            // initLayer has already run when the wait starts, so the wait must still end rather
            // than block.
            assertWaitEnds(layer.getClass().getSimpleName(), layer::isRenderDisabled);
        }
    }

    @Test
    public void aVideoCamLayerCutToARangeLastsTheCut() {
        LSOCamLayer layer = new LSOCamLayer(7) {
        };
        layer.setOriginalSource("clip.mp4", 320, 240, 10_000_000L);
        layer.setEndTimeUs(10_000_000L);
        layer.setCutDurationUs(2_000_000L, 5_000_000L);
        // A cut from 2 s to 5 s lasts 5 000 000 − 2 000 000 = 3 000 000 µs.
        assertEquals(3_000_000L, layer.getDisplayDurationUs());
        layer.setCurrentTimeUs(3_000_000L);
        // Active at 3 000 000 µs, the cut's length, but not at 4 000 000 µs.
        assertTrue(layer.isActiveAtTime());
        layer.setCurrentTimeUs(4_000_000L);
        assertFalse(layer.isActiveAtTime());
    }

    @Test
    public void aCamLayersReleaseDestroysItsMattingAndMaskFilters() throws Exception {
        BitmapCamLayer layer = new BitmapCamLayer(new BitmapAsset(bitmap(64, 64), false));
        layer.setContext(RuntimeEnvironment.getApplication());
        layer.setCompAndViewSize(720, 1280, 720, 1280);
        layer.initLayer();
        layer.setGreenMatting();
        layer.setMaskBitmapWithRecycle(bitmap(64, 64), false);
        layer.drawLayer();   // the render thread builds the matting chain and the mask
        List<FilterRenderer2> nodes = new ArrayList<>(ReflectionHelpers.<List<FilterRenderer2>>getField(layer, "edLayerFilterNodes"));
        nodes.add(ReflectionHelpers.getField(layer, "edLayerMaskFilterNode"));
        // Four nodes in all: three from edLayerFilterNodes plus the mask node.
        assertEquals(4, nodes.size());
        layer.releaseResources();
        for (FilterRenderer2 node : nodes) {
            // releaseResources must clear every node's filter, including the mask node's.
            assertNull(ReflectionHelpers.getField(node, "filter"));
        }
    }

    @Test
    public void aBitmapListLayersReadyWaitCountsAnInitThatRanBefore() throws Exception {
        // LSOConcatCompositionRender adds the layer to the render thread, then waits for it
        LSOBitmapListLayer layer = new LSOBitmapListLayer(Arrays.asList(bitmap(64, 64)), 1_000_000);
        layer.setCompAndViewSize(720, 1280, 720, 1280);
        layer.initTransform();
        assertWaitEnds("LSOBitmapListLayer", layer::canProcessOnGpu);
    }

    /**
     * Runs the wait on its own thread and fails, naming the layer, if the thread is still alive
     * after 2 s.
     */
    private static void assertWaitEnds(String layer, Runnable readyWait) throws InterruptedException {
        Thread wait = new Thread(readyWait);
        wait.setDaemon(true);   // a lost wake-up leaves it waiting for good
        wait.start();
        wait.join(2000);
        assertFalse(layer, wait.isAlive());
    }

    @Test
    public void aPictureOver4096KeepsOneScaledCopyEachTimeItsTextureIsRemade() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LSOLayer[] layers = {
                new BitmapImageLayer(new BitmapAsset(bitmap(5000, 100), false), 3, context),
                new BitmapTextureLayer(context, bitmap(5000, 100))};
        for (LSOLayer layer : layers) {
            layer.setCompAndViewSize(1080, 1920, 1080, 1920);
            layer.initTransform();
            List<Bitmap> copies = new ArrayList<>();
            // Each round remakes the texture in applyTransform and then drops it in drawFilters.
            for (int shown = 0; shown < 3; shown++) {   // drawFilters drops the texture as the layer leaves its time
                layer.applyTransform();
                copies.add(ReflectionHelpers.getField(layer, "scaledBitmap"));
                layer.drawFilters();
            }
            // Each remake recycles the previous scaled copy, so only the copy from the last round
            // is left unrecycled.
            assertTrue(copies.get(0).isRecycled());
            assertTrue(copies.get(1).isRecycled());
            assertFalse(copies.get(2).isRecycled());
        }
    }

    @Test
    public void zOrderMovesKeepEachIndexAtItsListPosition() {
        DrawPadViewRunnable pad = new DrawPadViewRunnable(RuntimeEnvironment.getApplication(), 720, 1280);
        BitmapLayer a = padLayer(16, 16);
        BitmapLayer b = padLayer(16, 16);
        BitmapLayer c = padLayer(16, 16);
        pad.addLayer(a);
        pad.addLayer(b);
        pad.addLayer(c);
        // Adding a layer that is already on the pad leaves the order a, b, c.
        pad.addLayer(a);
        assertOrder(pad, a, b, c);
        pad.bringLayerToFront2(a);
        assertOrder(pad, b, c, a);
        pad.sendLayerToBack(c);
        assertOrder(pad, c, b, a);
        // Index 1 moves a between c and b: c, b, a becomes c, a, b.
        pad.moveLayer(new LayerPositionChange(a, 1));
        assertOrder(pad, c, a, b);
        // c at 0 and b at 2 swap places, giving b, a, c.
        pad.moveLayer(new LayerPositionChange(c, b));
        assertOrder(pad, b, a, c);
        pad.moveLayer(new LayerPositionChange(b, 3));   // past the end: ignored
        pad.moveLayer(new LayerPositionChange(b, padLayer(16, 16)));   // not on the pad: ignored
        assertOrder(pad, b, a, c);
        // Detaching a leaves b and c with the indexes 0 and 1.
        pad.detachLayer(a);
        assertOrder(pad, b, c);
    }

    @Test(timeout = 30000)
    public void aCroppedVideoLayersKeyFrameGoesThroughTheCropPass() throws Exception {
        LSOVideoOption option = new LSOVideoOption(TestVideos.video(dir.getRoot(), "k.mp4",
                MediaFormat.MIMETYPE_VIDEO_AVC, 64, 48, 10, 25, 64));
        // A 32x24 crop at (16, 8) inside the 64x48 clip.
        option.hasCrop = true;
        option.cropX = 16;
        option.cropY = 8;
        option.cropWidth = 32;
        option.cropHeight = 24;
        VideoFrameLayer2 layer = new VideoFrameLayer2(RuntimeEnvironment.getApplication(), option, 720, 1280,
                null, DrawPadUpdateMode.AUTO_FLUSH);
        layer.prepare();
        layer.setFrameFlags(true, false);
        layer.applyAnimations();
        TransformRenderer crop = ReflectionHelpers.getField(layer, "cropTransform");
        assertNotNull(ReflectionHelpers.getField(crop, "program"));   // made on its first draw
        layer.release();
    }

    @Test(timeout = 30000)
    public void aVideoLayerStartsItsDecoderWhenPrepared() throws Exception {
        LSOVideoOption option = new LSOVideoOption(TestVideos.video(dir.getRoot(), "s.mp4",
                MediaFormat.MIMETYPE_VIDEO_AVC, 64, 48, 10, 25, 64));
        VideoFrameLayer2 layer = new VideoFrameLayer2(RuntimeEnvironment.getApplication(), option, 720, 1280,
                null, DrawPadUpdateMode.AUTO_FLUSH);
        layer.prepare();
        // The decoder is reached through videoSource, then frameSource; its started flag must
        // already be true after prepare, before any draw.
        VideoSource source = ReflectionHelpers.getField(layer, "videoSource");
        VideoFrameRenderer2 frames = ReflectionHelpers.getField(source, "frameSource");
        assertTrue(ReflectionHelpers.<Boolean>getField(ReflectionHelpers.getField(frames, "decoder"), "started"));
        layer.applyAnimations();
        // After the first applyAnimations the layer has a texture, so its id is not -1.
        assertTrue(layer.getTextureId() != -1);
        layer.release();
    }

    @Test(timeout = 60000)
    public void aCropLayerIsPlacedOnTheCanvasAndKeepsItsCropCentre() throws Exception {
        MediaSource source = new MediaSource(TestVideos.video(dir.getRoot(), "c.mp4",
                MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240, 25, 25, 16));
        assertTrue(source.prepare());
        VideoLayer3 layer = new VideoLayer3(new VideoMeta(source));
        layer.setCompAndViewSize(320, 240, 320, 240);
        layer.initTransform();
        layer.setCropRect(new LSORect(100, 40, 160, 120));
        layer.setCropDirty(true);   // as the crop render does when it plays
        for (int frame = 0; frame < 2; frame++) {   // the second frame runs with the renderer made for the crop
            layer.onTimeChanged(frame * 40_000L);
            layer.applyTransform();
        }
        TransformRenderer crop = ReflectionHelpers.getField(layer, "offscreenRenderer");
        assertSize(60, 80, ReflectionHelpers.getField(crop, "pivotX"), ReflectionHelpers.getField(crop, "pivotY"));
        // Moving the layer changes its position but leaves the crop renderer's pivot at 60, 80.
        layer.setPosition(100, 200);
        assertSize(100, 200, layer.getPositionX(), layer.getPositionY());
        assertSize(60, 80, ReflectionHelpers.getField(crop, "pivotX"), ReflectionHelpers.getField(crop, "pivotY"));
        layer.release();
    }

    /**
     * Checks the list order and also that each layer's stored index matches its place in the list.
     */
    private static void assertOrder(DrawPad pad, Layer... expected) {
        assertArrayEquals(expected, pad.layers.toArray());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(i, expected[i].getIndexLayerInDrawPad());
        }
    }

    /**
     * Allows 0.5 of slack on each axis; used for both sizes and positions.
     */
    private static void assertSize(float x, float y, float actualX, float actualY) {
        assertEquals(x, actualX, 0.5f);
        assertEquals(y, actualY, 0.5f);
    }
}
