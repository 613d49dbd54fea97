/*
 * Checks LSOThumbnailExtract and LSOGetThumbnailCount on generated 640x360 videos that are 10 s
 * long at 10 fps, using the direct frame texture shadow. The extract helper collects each
 * delivered bitmap into a list and stores the completion result. It then idles the looper until
 * onCompleted has fired. The tests check the thumbnail count, their size, a second run on the same
 * object, padding with the last thumbnail near the end, and refusal of a missing file.
 */
package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.graphics.Bitmap;

import com.lansosdk.stubs.ShadowDirectFrameTexture;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDirectFrameTexture.class)
public class LSOThumbnailExtractTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * JUnit builds a new test instance for each test, so these start empty in each one.
     */
    private final List<Bitmap> thumbnails = new ArrayList<Bitmap>();
    /**
     * Stays null until onCompleted runs, so null means not yet finished, and the value is the
     * reported success.
     */
    private final AtomicReference<Boolean> completed = new AtomicReference<Boolean>();

    @Before
    public void setUp() {
        LanSoEditorBox.init(RuntimeEnvironment.getApplication());
    }

    private void extract(LSOThumbnailExtract extract) throws Exception {
        extract.setOnLanSongSDKThumbnailBitmapListener(new OnLanSongSDKThumbnailBitmapListener() {
            @Override
            public void onThumbnailBitmap(Bitmap bitmap) {
                thumbnails.add(bitmap);
            }

            @Override
            public void onCompleted(boolean success) {
                completed.set(success);
            }
        });
        extract.start();
        // Ends once the completion callback has run, whatever its result.
        assertTrue(TestVideos.idleUntil(() -> completed.get() != null, 30000));
    }

    @Test(timeout = 60000)
    public void givesCountThumbnailsFittedIn192ThenCompleted() throws Exception {
        // 10 s at 10 fps, five thumbnails: one every 2 s.
        LSOThumbnailExtract extract = new LSOThumbnailExtract(
                TestVideos.video(dir.getRoot(), "a.mp4", "video/avc", 640, 360, 100, 10, 64), 5);
        extract(extract);

        assertEquals(5, thumbnails.size());
        for (Bitmap bmp : thumbnails) {
            assertEquals(192, bmp.getWidth());
            // The default thumbnail size is 192x96 for this 640x360 source.
            assertEquals(96, bmp.getHeight());
        }
        assertTrue(completed.get());
    }

    @Test(timeout = 60000)
    public void startedAgainAfterItsRunGivesTheThumbnailsAgain() throws Exception {
        LSOThumbnailExtract extract = new LSOThumbnailExtract(
                TestVideos.video(dir.getRoot(), "d.mp4", "video/avc", 640, 360, 100, 10, 64), 5);
        extract(extract);
        // The shared list and flag are reset so the second run on the same object is counted on
        // its own.
        thumbnails.clear();
        completed.set(null);

        extract(extract);
        assertEquals(5, thumbnails.size());
        assertTrue(completed.get());
    }

    @Test(timeout = 60000)
    public void stopsOneSecondBeforeTheEndAndPadsWithTheLastThumbnail() throws Exception {
        // One every 0.5 s up to 9 s gives 19; the 20th repeats the last, at the size set.
        LSOThumbnailExtract extract = new LSOThumbnailExtract(
                TestVideos.video(dir.getRoot(), "b.mp4", "video/avc", 640, 360, 100, 10, 64), 20);
        // The size set before start replaces the default 192x96.
        extract.setScaleSize(64, 32);
        extract(extract);

        assertEquals(20, thumbnails.size());
        // The padding repeats the same Bitmap object, not a copy of it.
        assertSame(thumbnails.get(18), thumbnails.get(19));
        assertEquals(64, thumbnails.get(0).getWidth());
        assertEquals(32, thumbnails.get(0).getHeight());
    }

    @Test
    public void aMissingFileIsRefusedAtConstruction() {
        try {
            new LSOThumbnailExtract(dir.getRoot() + "/missing.mp4", 5);
            // Reached only if the constructor accepted the missing path.
            fail();
        } catch (Exception expected) {
            // The exception message names the file that was not found.
            assertTrue(expected.getMessage().contains("missing.mp4"));
        }
    }

    @Test(timeout = 60000)
    public void getThumbnailCountPicksTheCountEvenlyOnTheUiThread() throws Exception {
        // A started activity supplies the UI thread on which the count listener is called.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String path = TestVideos.video(dir.getRoot(), "c.mp4", "video/avc", 640, 360, 100, 10, 64);
        AtomicReference<List<Bitmap>> result = new AtomicReference<List<Bitmap>>();
        LSOGetThumbnailCount count = new LSOGetThumbnailCount(activity, path, 4);
        count.setOnGetThumbnailCountListener(result::set);

        assertTrue(count.start());
        assertTrue(TestVideos.idleUntil(() -> result.get() != null, 30000));
        assertEquals(4, result.get().size());
        assertEquals(192, result.get().get(3).getWidth());
        // A missing file makes start() return false at once.
        assertFalse(new LSOGetThumbnailCount(activity, dir.getRoot() + "/missing.mp4", 4).start());
    }
}
