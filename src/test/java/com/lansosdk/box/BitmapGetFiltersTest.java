/*
 * Runs BitmapGetFilters on a 100×60 bitmap in two modes: one output bitmap per filter, or a single
 * bitmap through linked filters at a scaled size. It also checks that nothing starts without an
 * out-frame listener. Listeners run off the test thread and record into the shared frames list and
 * completion counter, which the tests poll through TestVideos.idleUntil.
 */
package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.lansosdk.LanSongFilter.LanSongBrightnessFilter;
import com.lansosdk.LanSongFilter.LanSongFilter;
import com.lansosdk.LanSongFilter.LanSongGrayscaleFilter;
import com.lansosdk.LanSongFilter.LanSongSepiaFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class BitmapGetFiltersTest {

    /**
     * Filled from the getter's thread, hence the synchronized list.
     */
    private final List<Bitmap> frames = Collections.synchronizedList(new ArrayList<Bitmap>());
    /**
     * Counts completion callbacks; tests wait until it is above zero.
     */
    private final AtomicInteger completed = new AtomicInteger();

    @Before
    public void setUp() {
        LanSoEditorBox.init(RuntimeEnvironment.getApplication());
    }

    /**
     * A new list on each call, so no two getters share one.
     */
    private static ArrayList<LanSongFilter> threeFilters() {
        return new ArrayList<LanSongFilter>(Arrays.<LanSongFilter>asList(
                new LanSongSepiaFilter(), new LanSongGrayscaleFilter(), new LanSongBrightnessFilter()));
    }

    private BitmapGetFilters getter(ArrayList<LanSongFilter> filters) {
        BitmapGetFilters getter = new BitmapGetFilters(RuntimeEnvironment.getApplication(),
                Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888), filters);
        getter.setDrawpadOutFrameListener((v, bmp) -> frames.add(bmp));
        getter.setGetFiltersCompletedListener(v -> completed.incrementAndGet());
        return getter;
    }

    @Test(timeout = 60000)
    public void givesOneBitmapPerFilterThenCompleted() throws Exception {
        BitmapGetFilters getter = getter(threeFilters());

        assertTrue(getter.start());
        assertTrue(TestVideos.idleUntil(() -> completed.get() > 0, 30000));
        // 100 x 60 is drawn at 96 x 64, both sides rounded to a multiple of 32.
        assertEquals(3, frames.size());
        for (Bitmap bmp : frames) {
            assertEquals(96, bmp.getWidth());
            assertEquals(64, bmp.getHeight());
        }
        // Once completed, the getter no longer reports running.
        assertFalse(getter.isRunning());
    }

    @Test(timeout = 60000)
    public void linkedFiltersGiveOneBitmapAtTheScaledSize() throws Exception {
        // No per-filter list is given; the filters are linked instead, so a single bitmap results.
        BitmapGetFilters getter = getter(null);
        getter.setBitmapLinkFilters(threeFilters());
        getter.setScaleWH(200, 100);

        assertTrue(getter.start());
        assertTrue(TestVideos.idleUntil(() -> completed.get() > 0, 30000));
        assertEquals(1, frames.size());
        // 200×100 goes to the nearest multiples of 32: 200 / 32 = 6.25 gives 192, and 100 / 32 =
        // 3.125 gives 96.
        assertEquals(192, frames.get(0).getWidth());
        assertEquals(96, frames.get(0).getHeight());
    }

    @Test
    public void withoutAnOutFrameListenerNothingStarts() {
        // Built without a context, and no out-frame listener is ever set.
        BitmapGetFilters getter = new BitmapGetFilters(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888),
                threeFilters());
        getter.setGetFiltersCompletedListener(v -> completed.incrementAndGet());

        // start refuses, and the completion listener is never called.
        assertFalse(getter.start());
        assertEquals(0, completed.get());
    }
}
