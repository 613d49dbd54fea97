/*
 * Checks that AudioInsertManager overlays a compressed sub-audio onto main PCM audio from a given
 * millisecond and encodes the result. It also checks that sub-audio is refused when there is no
 * main audio, or when it would start past the main audio's end. The pass-through AAC encoder set
 * up before each test keeps the mixed PCM in the output file, so single samples can be read back
 * by byte offset.
 */
package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioInsertManagerTest {

    /**
     * Bytes in one second of 44100 Hz 16-bit stereo PCM: 44100 × 2 channels × 2 bytes = 176400.
     */
    private static final int SECOND = 44100 * 4;
    private String dir;

    @Before
    public void setUp() {
        LanSoEditorBox.init(RuntimeEnvironment.getApplication());
        dir = LanSoEditorBox.getTempFileDir();
        TestVideos.passThroughEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, 4096);
    }

    /** A 0.5 s audio file whose decoded 4096-byte sample k holds the byte k throughout. */
    private String subAudio() throws Exception {
        return TestVideos.aac(TestVideos.file(dir + "sub.m4a", 16), 44100, 500000L, TestVideos.times(22, 23220L), 4096);
    }

    @Test(timeout = 20000)
    public void subAudioIsInsertedAtItsStartAndEncoded() throws Exception {
        AudioInsertManager manager = new AudioInsertManager(RuntimeEnvironment.getApplication());
        String main = TestVideos.pcm(dir + "main.pcm", 3 * SECOND, 1000);
        assertTrue(manager.addMainAudioPCM(main, 44100, 2, 3000, 1f, false));
        assertTrue(manager.addSubAudio(subAudio(), 1000, -1, 1f, 1f));

        String m4a = manager.start();

        // The pass-through encoder keeps the PCM, padded to whole 4096-byte frames.
        assertEquals((3 * SECOND + 4095) / 4096 * 4096, new File(m4a).length());
        // The sample just before the 1000 ms insert point holds only the main audio's value.
        assertEquals(1000, TestVideos.sampleAt(m4a, SECOND - 2));
        // Two 4096-byte frames into the insert, decoded sample 2 holds byte 2 in both bytes
        // (0x0202 = 2 × 0x0101), added to the main's 1000 at volume 1.
        assertEquals(1000 + 2 * 0x0101, TestVideos.sampleAt(m4a, SECOND + 2 * 4096));
        // At 1.5 s the 0.5 s sub-audio that began at 1 s has ended, so only the main value
        // remains.
        assertEquals(1000, TestVideos.sampleAt(m4a, SECOND + SECOND / 2));
        manager.release();
    }

    @Test
    public void subAudioNeedsMainAudioAndMustStartWithinIt() throws Exception {
        AudioInsertManager manager = new AudioInsertManager(RuntimeEnvironment.getApplication());
        // Refused because no main audio has been added yet.
        assertFalse(manager.addSubAudio(subAudio(), 0, -1, 1f, 1f));
        assertTrue(manager.addMainAudioPCM(TestVideos.pcm(dir + "main.pcm", SECOND, 0), 44100, 2, 1000, 1f, false));
        // 1001 ms lies past the end of the 1000 ms main audio.
        assertFalse(manager.addSubAudio(subAudio(), 1001, -1, 1f, 1f));
        // With no sub-audio accepted, start gives no output path.
        assertNull(manager.start());
    }
}
