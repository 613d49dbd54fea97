/*
 * Checks that AudioMixManager mixes a sub PCM clip into a one-second window of a main PCM clip and
 * encodes the result. It also checks that the main file is left unchanged and that sub-audio
 * without main audio is refused. A pass-through AAC encoder keeps the mixed PCM bytes, so samples
 * can be read back at byte offsets.
 */
package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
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
public class AudioMixManagerTest {

    private static final int SECOND = 44100 * 4; // bytes of one second of 16-bit stereo

    @Before
    public void setUp() {
        LanSoEditorBox.init(RuntimeEnvironment.getApplication());
        TestVideos.passThroughEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, 4096);
    }

    private static String pcm(String name, int bytes, int sample) throws Exception {
        return TestVideos.pcm(LanSoEditorBox.getTempFileDir() + name, bytes, sample);
    }

    @Test(timeout = 20000)
    public void subAudioIsMixedIntoItsWindowOfTheMainAudio() throws Exception {
        String main = pcm("main.pcm", 4 * SECOND, 1000);
        AudioMixManager manager = new AudioMixManager(RuntimeEnvironment.getApplication());
        AudioClip mainClip = manager.pushMainAudioSprite(main, 44100, 2, 4000, true);
        assertTrue(mainClip != null);
        // The sub clip's samples hold 500; the assertions below place it from 1 s to 2 s of the
        // main audio.
        assertTrue(manager.pushSubAudioSprite(pcm("sub.pcm", SECOND, 500), 44100, 2, 1000, false, 1000) != null);

        String aac = manager.executeAudioMix();

        // The pass-through encoder and the muxer keep the PCM bytes, padded to whole 4096-byte frames.
        assertEquals((4 * SECOND + 4095) / 4096 * 4096, new File(aac).length());
        assertEquals(1000, TestVideos.sampleAt(aac, SECOND - 2));
        // Inside the window the samples add up: 1000 + 500.
        assertEquals(1500, TestVideos.sampleAt(aac, SECOND));
        assertEquals(1500, TestVideos.sampleAt(aac, 2 * SECOND - 2));
        // At 2 s the window has ended, so the main value is back.
        assertEquals(1000, TestVideos.sampleAt(aac, 2 * SECOND));
        assertEquals(1000, TestVideos.sampleAt(main, SECOND)); // the main file was copied, not changed
        manager.release();
    }

    @Test
    public void subAudioWithoutMainAudioIsRefused() throws Exception {
        AudioMixManager manager = new AudioMixManager(RuntimeEnvironment.getApplication());
        // A sub clip pushed before any main clip gives null, and the mix then has nothing to
        // produce.
        assertNull(manager.pushSubAudioSprite(pcm("sub2.pcm", SECOND, 500), 44100, 2, 1000, false, 0));
        assertNull(manager.executeAudioMix());
    }
}
