/*
 * Robolectric tests of LSOBookPagePlayerRender, which lays bitmaps out as overlapping pages on a
 * 480x480 composition. The first test adds three pages, checks their start times and the book's
 * length, exports at 540P and checks the progress and file size, then examines the second page's
 * curl filter through reflection. The second test shows that a later setListAsync call replaces
 * the earlier page list. Each test has setup return true before any pages are handed over.
 */
package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;

import com.lansosdk.stubs.ShadowSurfaceCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The photo book (LSOBookPagePlayerRender): pages overlap by their curl, the curl is behind the book-page check. */
@RunWith(RobolectricTestRunner.class)
public class LSOBookPagePlayerRenderTest {

    /**
     * Blank ARGB bitmaps that differ only in size, giving a landscape, a portrait and a square
     * page.
     */
    private static Bitmap page(int w, int h) {
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    }

    @Test(timeout = 60000)
    public void threePagesOverlapByTheirCurlAndAreExported() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LanSoEditorBox.init(context);
        TestVideos.passThroughEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, 8192);
        // Holds the page list on success or Boolean.FALSE on failure, so only null means the
        // callback has not come yet.
        final Object[] added = {null};
        final Object[] exported = {null};
        final List<Long> exportUs = new ArrayList<>();
        LSOBookPagePlayerRender book = new LSOBookPagePlayerRender(context);
        book.updateCompositionSize(480, 480);
        book.setSurface(new SurfaceTexture(0), 480, 480);
        book.setOnExportProgressListener((ptsUs, percent) -> exportUs.add(ptsUs));
        book.setOnExportCompletedListener(path -> exported[0] = path);
        assertTrue(book.setup());
        book.setListAsync(Arrays.asList(page(64, 48), page(48, 64), page(64, 64)), new OnAddAssetProgressListener() {
            @Override
            public void onAddAssetProgress(int current, int total, int count) {
            }

            @Override
            public void onAddAssetCompleted(List<LSOLayer> layers, boolean success) {
                added[0] = success ? layers : Boolean.FALSE;
            }
        });
        assertTrue(TestVideos.idleUntil(() -> added[0] != null, 30000));
        @SuppressWarnings("unchecked")
        List<LSOLayer> pages = (List<LSOLayer>) added[0];
        // 5 s a page, each overlapping the one before by its 1.5 s curl
        assertEquals(3, pages.size());
        assertEquals(0L, pages.get(0).getStartTimeOfComp());
        // Page 2 starts at 5 s minus the 1.5 s curl, 3.5 s; page 3 at 3.5 + 3.5 = 7 s; the book
        // ends at 7 + 5 = 12 s.
        assertEquals(3500000L, pages.get(1).getStartTimeOfComp());
        assertEquals(7000000L, pages.get(2).getStartTimeOfComp());
        assertEquals(12000000L, book.getDurationUs());

        book.startPreview(false);
        book.startExport(LSOExportType.TYPE_540P);
        assertTrue(TestVideos.idleUntil(() -> exported[0] != null, 30000));
        book.release();
        // The last export progress report is at exactly 12 s, the book's duration.
        assertEquals(12000000L, (long) exportUs.get(exportUs.size() - 1));
        // 25 frames a second from 0 to 12 s, each one encoded
        assertEquals(301 * (long) ShadowSurfaceCodec.FRAME_BYTES, new File((String) exported[0]).length());

        // The check refuses: no page got its curl renderer
        assertFalse(TimeUtil.isBookPageEnabled());
        BitmapLayer2 second = (BitmapLayer2) pages.get(1);
        // The private renderer field of the second page is read by reflection and stays null.
        assertNull(ReflectionHelpers.getField(second, "bitmapRenderer"));

        // Behind it, the curl of page 2 stays flat until 1.5 s before its end, then turns 0.05 every 30 ms
        PageCurlFilter curl = second.textureLoader;
        curl.onCurrentFrameTime(3400000L);
        assertEquals(1.0f, (float) ReflectionHelpers.getField(curl, "targetCurlPosX"), 0f);
        curl.onCurrentFrameTime(3590000L);
        // 3.5 s is 1.5 s before a 5 s page ends, and 3.59 s is 90 ms, three 30 ms steps, past
        // that, so the target drops 3 * 0.05 from 1.0 to 0.85.
        assertEquals(0.85f, (float) ReflectionHelpers.getField(curl, "targetCurlPosX"), 1e-6f);
    }

    @Test(timeout = 60000)
    public void aSecondListReplacesThePagesOfTheFirst() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LanSoEditorBox.init(context);
        // One entry per completion, so its size counts the finished lists.
        final List<List<LSOLayer>> added = new ArrayList<>();
        OnAddAssetProgressListener listener = new OnAddAssetProgressListener() {
            @Override
            public void onAddAssetProgress(int current, int total, int count) {
            }

            @Override
            public void onAddAssetCompleted(List<LSOLayer> layers, boolean success) {
                added.add(layers);
            }
        };
        LSOBookPagePlayerRender book = new LSOBookPagePlayerRender(context);
        book.updateCompositionSize(480, 480);
        book.setSurface(new SurfaceTexture(0), 480, 480);
        assertTrue(book.setup());
        book.setListAsync(Arrays.asList(page(64, 48), page(48, 64), page(64, 64)), listener);
        // The first list must finish before the second is sent, so each completion can be matched
        // to its list.
        assertTrue(TestVideos.idleUntil(() -> added.size() == 1, 30000));
        book.setListAsync(Arrays.asList(page(64, 48), page(48, 64)), listener);
        assertTrue(TestVideos.idleUntil(() -> added.size() == 2, 30000));

        // two pages of 5 s overlapping by one 1.5 s curl
        assertEquals(2, added.get(1).size());
        // 5 + 5 - 1.5 = 8.5 s: the third page of the first list no longer counts.
        assertEquals(8500000L, book.getDurationUs());
        book.release();
    }
}
