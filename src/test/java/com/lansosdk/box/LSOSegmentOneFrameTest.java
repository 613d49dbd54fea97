/*
 * Tests segmentation of one picture on a Robolectric activity, with the segmentation model files
 * copied into its cache directory by a test helper. One test segments a 200x100 PNG and checks
 * that the output bitmap is rounded to multiples of 32. Another uses the single-instance bitmap
 * segmenter: it checks that a second instance is refused while the first exists, and that a scale
 * of 100x60 gives a 96x64 bitmap. A third checks that a path which is neither a picture nor a
 * video is refused. Bitmaps from the listeners collect in a shared list.
 */
package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.graphics.Bitmap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LSOSegmentOneFrameTest {

    private Activity activity;
    private File dir;
    private final List<Bitmap> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        LanSoEditorBox.init(activity);
        dir = activity.getCacheDir();
        // The model files are put in place before any segmenter is created.
        TestVideos.segmentModels(activity, dir);
    }

    /** A PNG picture of w x h pixels. */
    private String picture(int w, int h) throws Exception {
        // Every call writes the same file name, replacing whatever picture was written before.
        return TestVideos.png(new File(dir, "person.png"), w, h);
    }

    @Test(timeout = 30000)
    public void segmentsOnePictureIntoABitmapOfTheAlignedSize() throws Exception {
        LSOSegmentOneFrame frame = new LSOSegmentOneFrame(activity, picture(200, 100));
        frame.setOnSegmentBitmapListener(results::add);
        frame.start();
        // Waits up to 20 s, idling the looper, for the first bitmap to arrive.
        assertTrue(TestVideos.idleUntil(() -> !results.isEmpty(), 20000));

        // odd-free sizes are kept and then rounded to a multiple of 32 for the GL read-back
        assertEquals(192, results.get(0).getWidth());
        assertEquals(96, results.get(0).getHeight());
    }

    @Test(timeout = 30000)
    public void segmentBitmapScalesToTheSizeSet() throws Exception {
        LSOSegmentBitmap segment = LSOSegmentBitmap.getInstance(activity, picture(200, 100));
        try {
            LSOSegmentBitmap.getInstance(activity, picture(200, 100));
            fail("only one picture is segmented at a time");
        } catch (Exception expected) {
        }
        segment.setScaleWH(100, 60);
        segment.setOnSegmentBitmapListener(results::add);
        assertTrue(segment.start());
        assertTrue(TestVideos.idleUntil(() -> !results.isEmpty(), 20000));

        // The set scale is rounded to multiples of 32 as well: 100 goes down to 96, and 60 goes up
        // to 64.
        assertEquals(96, results.get(0).getWidth());
        assertEquals(64, results.get(0).getHeight());
    }

    @Test
    public void aPathThatIsNeitherPictureNorVideoIsRefused() {
        try {
            // The file is never created; the check is on the message given for an unsupported
            // path.
            new LSOSegmentOneFrame(activity, new File(dir, "notes.txt").getPath());
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage().contains("not support this path"));
        }
    }
}
