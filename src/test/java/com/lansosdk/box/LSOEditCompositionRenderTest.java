/*
 * Drives the edit composition render from setup to export, with the muxer and codec replaced by
 * test shadows. The test builds a 360x200 composition of 1.5 s, adds two small bitmaps that start
 * at 0 and 1.2 s, previews them on a surface, then exports at 180x100. The muxer shadow records
 * every sample written. Video frames are told apart from audio samples by their byte size, and the
 * progress and completion listeners capture the last timestamp and the output path.
 */
package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.view.Surface;

import com.lansosdk.stubs.ShadowSampleMuxer;
import com.lansosdk.stubs.ShadowSurfaceCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The edit composition: pictures previewed on a surface, then exported over the composition's length. */
@RunWith(RobolectricTestRunner.class)
public class LSOEditCompositionRenderTest {

    @Test(timeout = 60000)
    public void twoPicturesArePreviewedThenExportedFrameByFrameOverTheDuration() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LanSoEditorBox.init(context);
        // The export also encodes an audio track, so an AAC encoder is made available through the
        // test helper first.
        TestVideos.passThroughEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, 8192);
        LSOEditCompositionRender render = new LSOEditCompositionRender(context);
        render.updateCompositionSize(360, 200);
        render.setDurationUs(1500000);
        render.setSurface(new Surface(new SurfaceTexture(0)), 360, 200);
        render.addBitmapLayer(Bitmap.createBitmap(36, 20, Bitmap.Config.ARGB_8888), 0);
        render.addBitmapLayer(Bitmap.createBitmap(20, 36, Bitmap.Config.ARGB_8888), 1200000);
        // Progress may be reported from the export thread rather than the test thread, hence the
        // synchronized list.
        final List<Long> progress = Collections.synchronizedList(new ArrayList<Long>());
        // A one-element array lets the lambda hand back the output path.
        final String[] done = new String[1];
        render.setOnExportProgressListener((ptsUs, percent) -> progress.add(ptsUs));
        render.setOnExportCompletedListener(path -> done[0] = path);

        assertTrue(render.setup());
        render.startPreview(false);
        // Samples recorded before this point are skipped, so that only the export's own samples
        // are counted.
        int before = ShadowSampleMuxer.samples().size();
        render.startExport(180, 100);
        // Idles the main looper for up to 30 s until the completion listener has delivered a path.
        assertTrue(TestVideos.idleUntil(() -> done[0] != null, 30000));
        // 25 frames a second from 0 to 1.5 s: 38 frames, the last at 1480000 us; the silent track's samples are
        // larger
        List<long[]> samples = ShadowSampleMuxer.samples();
        List<Long> videoUs = new ArrayList<>();
        for (long[] sample : samples.subList(before, samples.size())) {
            // Each recorded sample holds its timestamp at index 1 and its byte size at index 2.
            if (sample[2] == ShadowSurfaceCodec.FRAME_BYTES) {
                videoUs.add(sample[1]);
            }
        }
        // Frame 37 is at 37 x 40000 = 1480000 us; a 39th frame would fall at 1520000 us, past the
        // duration.
        assertEquals(38, videoUs.size());
        assertEquals(0L, (long) videoUs.get(0));
        assertEquals(1480000L, (long) videoUs.get(37));
        // The last progress report carries the timestamp of the last frame written.
        assertEquals(1480000L, (long) progress.get(progress.size() - 1));
        assertTrue(new File(done[0]).exists());
    }
}
