package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Looper;

import com.lansosdk.stubs.ShadowFrameEgl14;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The live camera composition (LSOCameraLiveRunnable) and its NV21 data out. */
@RunWith(RobolectricTestRunner.class)
public class LSOCameraLiveRunnableTest {

    private LSOCameraLiveRunnable live;

    @After
    public void tearDown() throws Exception {
        if (live != null) {
            live.release();
            TestVideos.waitWhile(live::isRunning);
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
                    frames.add(new int[] {data.length, w, h, ShadowFrameEgl14.getWindowSwaps()});
                }
            }
        });
        assertTrue(live.start());
        assertTrue(live.isRunning());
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
        assertEquals(368, first[1]);
        assertEquals(640, first[2]);
        assertEquals(368 * 640 * 3 / 2, first[0]);
        // the first 29 drawn frames go to the display only
        assertEquals(30, first[3]);
    }
}
