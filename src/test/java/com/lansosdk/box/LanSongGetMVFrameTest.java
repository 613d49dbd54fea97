/*
 * Tests reading MV frames built from a colour video and a separate alpha video. Both are 8x4, five
 * frames at 25 fps, and are decoded by Robolectric media codec shadows registered in setUp. The
 * colour decoder passes the luma bytes through and sets every chroma byte to 128; the alpha
 * decoder inverts every byte. The tests read each frame to the end with its timestamp, then ask
 * for a frame at a given time and read on from it. They also check that a missing alpha file fails
 * to prepare and gives no frame.
 */
package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.lansosdk.stubs.ShadowLayerShader;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLayerShader.class)
public class LanSongGetMVFrameTest {

    private static final int W = 8;
    private static final int H = 4;
    /**
     * A 4:2:0 frame is 8 x 4 = 32 luma bytes plus half that again for chroma, 48 bytes in all.
     */
    private static final int FRAME = W * H * 3 / 2;

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private String colour;
    private String alpha;

    @Before
    public void setUp() throws Exception {
        LanSoEditorBox.init(RuntimeEnvironment.getApplication());
        // Frame k of the colour video decodes to grey k (chroma 128); frame k of the alpha video to luma 255 - k.
        colour = TestVideos.video(dir.getRoot(), "colour.mp4", "video/avc", W, H, 5, 25, FRAME);
        alpha = TestVideos.video(dir.getRoot(), "alpha.mp4", "video/hevc", W, H, 5, 25, FRAME);
        // The first W x H bytes are luma and pass through unchanged; every byte after them becomes
        // 128.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(FRAME, FRAME, (in, out) -> {
            for (int i = 0; in.hasRemaining(); i++) {
                byte b = in.get();
                out.put(i < W * H ? b : (byte) 128);
            }
        }));
        ShadowMediaCodec.addDecoder("video/hevc", new ShadowMediaCodec.CodecConfig(FRAME, FRAME, (in, out) -> {
            while (in.hasRemaining()) {
                out.put((byte) (255 - in.get()));
            }
        }));
    }

    @Test
    public void givesEveryFrameAsABitmapUntilTheEnd() {
        LanSongGetMVFrame mv = new LanSongGetMVFrame(colour, alpha);
        assertTrue(mv.prepare());
        List<Long> times = new ArrayList<Long>();
        // A frame is read before isEnd is checked, so the read that reaches the end adds no
        // timestamp.
        for (Bitmap bmp = mv.getMVFrame(); !mv.isEnd(); bmp = mv.getMVFrame()) {
            assertEquals(W, bmp.getWidth());
            assertEquals(H, bmp.getHeight());
            times.add(mv.getCurrentFramePts());
        }
        // Five frames, 40000 us apart at 25 fps.
        assertEquals(Arrays.asList(0L, 40000L, 80000L, 120000L, 160000L), times);
        // Once the end is reached, further reads give null.
        assertNull(mv.getMVFrame());
        mv.release();
    }

    @Test
    public void givesTheFrameAtTheTimeAskedThenTheNext() {
        LanSongGetMVFrame mv = new LanSongGetMVFrame(colour, alpha);
        mv.prepare();
        // Asking for 70000 us gives the frame at 80000 us, the first one at or after that time,
        // not the earlier one at 40000.
        assertNotNull(mv.getMVFrame(70000));
        assertEquals(80000L, mv.getCurrentFramePts());
        IntBuffer pixels = IntBuffer.allocate(W * H);
        // readFrame fills the buffer with the following frame and returns its timestamp, one
        // interval after 80000.
        assertEquals(120000L, mv.readFrame(pixels));
        assertFalse(mv.isEnd());
        mv.release();
    }

    @Test
    public void aMissingAlphaFileIsNotPreparedAndGivesNoFrame() {
        LanSongGetMVFrame mv = new LanSongGetMVFrame(colour, new File(dir.getRoot(), "none.mp4").getPath());
        // Preparing fails; no frame is given, and isEnd stays false because reading never began.
        assertFalse(mv.prepare());
        assertNull(mv.getMVFrame());
        assertFalse(mv.isEnd());
    }
}
