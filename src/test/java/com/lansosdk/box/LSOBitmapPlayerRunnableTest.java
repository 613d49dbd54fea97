/*
 * Checks that LSOBitmapPlayerRunnable refuses setup while TimeUtil.isEditEnabled is false, then
 * drives the preview by hand. The test sets state2, calls startPreview, and runs previewLoop on
 * its own thread with an EglCore and window surface set by reflection. It asks for a picture and
 * pumps until the callback gives one. The picture has the source bitmap's 640x480 size, not the
 * 360x270 of the display.
 */
package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicInteger;

/** The one-picture editor (LSOBitmapPlayerRunnable): its licence check, then the preview it guards. */
@RunWith(RobolectricTestRunner.class)
public class LSOBitmapPlayerRunnableTest {

    @Test(timeout = 30000)
    public void setupIsRefusedThenBehindTheCheckAPictureOfTheCompositionSizeIsTaken() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LanSoEditorBox.init(context);
        final SurfaceTexture display = new SurfaceTexture(0);
        final LSOBitmapPlayerRunnable player = new LSOBitmapPlayerRunnable(context,
                Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888), false);
        player.setSurface(display, 360, 270);

        assertFalse(TimeUtil.isEditEnabled());
        assertFalse(player.setup());
        assertFalse(player.isRunning());

        // What the GL thread does once setup has passed the check: it waits in 603, then previews.
        ((AtomicInteger) ReflectionHelpers.getField(player, "state2")).set(603);
        player.startPreview(false);
        assertTrue(player.isRunning());
        final Bitmap[] picture = {null};
        player.takePictureAsync(bmp -> picture[0] = bmp);
        // previewLoop loops until cancel, so it runs off the test thread, and the GL objects it
        // draws with are set on that thread first.
        Thread thread = new Thread(() -> {
            EglCore core = new EglCore(1);
            ReflectionHelpers.setField(player, "eglCore", core);
            ReflectionHelpers.setField(player, "windowSurface", new EglWindowSurface(core, new Surface(display), false));
            ReflectionHelpers.callInstanceMethod(player, "previewLoop");
        });
        thread.start();
        // Pumps the main looper until the picture callback has fired, for up to 30 s.
        assertTrue(TestVideos.idleUntil(() -> picture[0] != null, 30000));
        player.cancel();
        // cancel ends the loop, and the join waits at most 5 s for the thread.
        thread.join(5000);
        assertEquals(640, picture[0].getWidth());
        assertEquals(480, picture[0].getHeight());
    }
}
