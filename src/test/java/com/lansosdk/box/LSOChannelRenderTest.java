package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.lansosdk.stubs.ShadowFrameEgl14;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The two-channel live layout (LSOChannelRender): channel sources, layouts, logo, touch and frames out. */
@RunWith(RobolectricTestRunner.class)
public class LSOChannelRenderTest {

    private Context context;
    private LSOChannelRender render;
    private final List<int[]> frames = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        LanSoEditorBox.init(context);
        // a 720x1280 composition shown on a 360x640 view, channel 1 fed through getSurface()
        render = new LSOChannelRender(context);
        render.setSurface(new SurfaceTexture(0), 360, 640);
        render.updateCompositionSize(720, 1280);
        render.setCustomSize(720, 1280);
        render.setOnPlayerDataOutListener(new OnPlayerDataOutListener() {
            @Override
            public void onFrameNv21(byte[] data, int w, int h, long timestamp) {
                synchronized (frames) {
                    frames.add(new int[] {data.length, w, h});
                }
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        render.release();
        Thread.sleep(100);
    }

    private void start() throws InterruptedException {
        render.setup();
        while (render.getSurface() == null) {
            Thread.sleep(5);
        }
    }

    // a channel change is taken in by the render thread before the next one is accepted
    private void awaitAdded() throws InterruptedException {
        while (render.channelAdding.get()) {
            Thread.sleep(5);
        }
    }

    private void awaitFrames(int n) throws InterruptedException {
        while (true) {
            synchronized (frames) {
                if (frames.size() >= n) {
                    return;
                }
            }
            Thread.sleep(10);
        }
    }

    @Test(timeout = 60000)
    public void laysOutTwoChannelsSideBySideAndDeliversCompositionFrames() throws Exception {
        // before setup nothing is taken
        assertNull(render.setChannel2Asset(new LSOAsset(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888))));
        start();
        LSOFakeLayer channel1 = render.setChannel1Camera(0);
        assertNotNull(channel1);
        awaitAdded();
        LSOFakeLayer channel2 = render.setChannel2Asset(new LSOAsset(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)));
        assertNotNull(channel2);
        awaitAdded();

        render.setChannelLayoutMode(LSOChannelMode.LEFT_RIGHT);
        while (channel2.getPositionX() != 540f) {
            Thread.sleep(5);
        }
        // each channel is fitted into half the width: 720x1280 -> 360x640 at x 180, 400x300 -> 360x270 at x 540
        assertEquals(360f, channel1.getLayerWidth(), 0f);
        assertEquals(640f, channel1.getLayerHeight(), 0f);
        assertEquals(180f, channel1.getPositionX(), 0f);
        assertEquals(270f, channel2.getLayerHeight(), 0f);
        assertEquals(640f, channel2.getPositionY(), 0f);

        int swaps = ShadowFrameEgl14.getWindowSwaps();
        awaitFrames(frames.size() + 3);
        int[] frame = frames.get(frames.size() - 1);
        assertEquals(720, frame[1]);
        assertEquals(1280, frame[2]);
        assertEquals(720 * 1280 * 3 / 2, frame[0]);
        // each frame follows its screen swap, so one of the three may have been swapped before the count
        assertTrue(ShadowFrameEgl14.getWindowSwaps() >= swaps + 2);
    }

    @Test(timeout = 60000)
    public void theSurfaceChannelIsShownAgainAfterAPicture() throws Exception {
        start();
        LSOFakeLayer surface = render.setChannel1Camera(0);
        awaitAdded();
        assertNotNull(render.setChannel1Asset(new LSOAsset(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888))));
        awaitAdded();
        // the surface layer, released when the picture took its place, is prepared again
        assertEquals(surface, render.setChannel1Camera(0));
        awaitAdded();
        awaitFrames(frames.size() + 3);
    }

    @Test(timeout = 60000)
    public void theLogoIsDraggedInTheFrontBackLayout() throws Exception {
        start();
        LSOFakeLayer logo = render.setBitmapLogo(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888), LSOLayerPosition.RIGHT_TOP);
        assertEquals(670f, logo.getPositionX(), 0f);
        assertEquals(25f, logo.getPositionY(), 0f);
        // the layout change enables touch only in the front/back mode
        render.setChannelLayoutMode(LSOChannelMode.BACK_FRONT);
        render.setChannel1Camera(0);
        awaitAdded();
        awaitFrames(frames.size() + 2);

        // on the half-size view the logo spans x 310..360, y 0..25
        long t = SystemClock.uptimeMillis();
        render.onTextureViewTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 335f, 12.5f, 0));
        assertTrue(logo.isSelected());
        render.onTextureViewTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 200f, 300f, 0));
        render.onTextureViewTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 200f, 300f, 0));
        assertEquals(400f, logo.getPositionX(), 0f);
        assertEquals(600f, logo.getPositionY(), 0f);
    }

    @Test(timeout = 60000)
    public void aCameraAlreadyShownIsNotOpenedTwice() throws Exception {
        start();
        assertNotNull(render.setChannel2Camera(1));
        assertTrue(render.isCamera1Using());
        awaitAdded();
        assertNull(render.setChannel2Camera(1));
        // switching the channel to the back camera frees the front one
        assertNotNull(render.setChannel2Camera(0));
        assertTrue(render.isCamera0Using());
        assertFalse(render.isCamera1Using());
        awaitAdded();
        awaitFrames(frames.size() + 2);
    }
}
