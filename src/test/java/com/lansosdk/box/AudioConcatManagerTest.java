/*
 * Checks how AudioConcatManager joins clips. When compressed and PCM clips are mixed, every clip
 * is decoded to PCM and encoded through the pass-through AAC encoder set up here, so the output
 * size equals the total PCM bytes. Clips of one codec and one rate are stream-copied. Clips that
 * cannot be read are refused, and with none added, executeConcat returns null.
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
public class AudioConcatManagerTest {

    private String dir;

    @Before
    public void setUp() {
        LanSoEditorBox.init(RuntimeEnvironment.getApplication());
        // All inputs are written into the SDK's temp directory once it has been initialised.
        dir = LanSoEditorBox.getTempFileDir();
        // A pass-through AAC encoder: each 4096-byte PCM frame becomes one sample.
        TestVideos.passThroughEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, 4096);
    }

    private String writeFile(String name, int bytes) throws Exception {
        // Creates a file of the given byte length in the temp directory and returns its path.
        return TestVideos.file(dir + name, bytes);
    }

    private String aacFile(String name, int sampleRate, int bytes) throws Exception {
        // Declares an AAC track at the given rate, 2 s long, with two 512-byte samples at 0 and
        // 23,219 µs, over a file of the given size.
        return TestVideos.aac(writeFile(name, bytes), sampleRate, 2000000L, new long[] {0, 23219}, 512);
    }

    @Test(timeout = 20000)
    public void mixedClipsAreJoinedAsPcmAndEncodedToM4a() throws Exception {
        AudioConcatManager manager = new AudioConcatManager(RuntimeEnvironment.getApplication());
        assertTrue(manager.addAudio(aacFile("a.m4a", 44100, 4096 * 3)));
        String pcm = writeFile("b.pcm", 4096 * 5);
        assertTrue(manager.addAudioPCM(pcm, 44100, 2, 0, 1000000L, true));

        String out = manager.executeConcat();

        assertTrue(out.endsWith(".m4a"));
        // a.m4a is decoded to PCM (one 4096-byte block here), not copied as its 4096 * 3 compressed bytes
        assertEquals(4096 + 4096 * 5, new File(out).length());
        manager.release();
    }

    @Test(timeout = 20000)
    public void pcmClipsAloneAreJoinedAsPcm() throws Exception {
        AudioConcatManager manager = new AudioConcatManager(RuntimeEnvironment.getApplication());
        assertTrue(manager.addAudioPCM(writeFile("g.pcm", 4096 * 2), 44100, 2, 0, 1000000L, true));
        assertTrue(manager.addAudioPCM(writeFile("h.pcm", 4096 * 3), 44100, 2, 0, 1000000L, true));

        // 4096 * 2 + 4096 * 3 gives 20,480 bytes, the two files end to end.
        assertEquals(4096 * 5, new File(manager.executeConcat()).length());
    }

    @Test(timeout = 20000)
    public void clipsOfOneCodecAndRateAreJoinedByStreamCopy() throws Exception {
        AudioConcatManager manager = new AudioConcatManager(RuntimeEnvironment.getApplication());
        assertTrue(manager.addAudio(aacFile("e.m4a", 44100, 16)));
        assertTrue(manager.addAudio(aacFile("f.m4a", 44100, 16)));

        String out = manager.executeConcat();

        // Two samples of 512 bytes from each clip, copied as they are.
        assertTrue(out.endsWith(".m4a"));
        // Two clips with two 512-byte samples each gives 2,048 bytes.
        assertEquals(4 * 512, new File(out).length());
    }

    @Test
    public void clipsThatCannotBeReadAreRefused() throws Exception {
        AudioConcatManager manager = new AudioConcatManager(RuntimeEnvironment.getApplication());
        assertFalse(manager.addAudio(dir + "missing.m4a"));
        // An empty PCM file is refused, and so is a PCM clip with a sample rate of 0.
        assertFalse(manager.addAudioPCM(writeFile("c.pcm", 0), 44100, 2, 0, 1000000L, true));
        assertFalse(manager.addAudioPCM(dir + "d.pcm", 0, 2, 0, 1000000L, true));
        // With no clip accepted, there is nothing to join.
        assertNull(manager.executeConcat());
    }
}
