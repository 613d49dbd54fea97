package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import com.lansosdk.stubs.ShadowTrackExtractor;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
public class AudioConcatManagerTest {

    private String dir;

    @Before
    public void setUp() {
        LanSoEditorBox.init(RuntimeEnvironment.getApplication());
        dir = LanSoEditorBox.getTempFileDir();
        // A pass-through AAC encoder: each 4096-byte PCM frame becomes one sample.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(4096, 4096,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(java.nio.ByteBuffer in, java.nio.ByteBuffer out) {
                        out.put(in);
                    }
                }));
    }

    private String writeFile(String name, int bytes) throws Exception {
        String path = dir + name;
        FileOutputStream out = new FileOutputStream(path);
        out.write(new byte[bytes]);
        out.close();
        return path;
    }

    private String aacFile(String name, int sampleRate, int bytes) throws Exception {
        String path = writeFile(name, bytes);
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, 2);
        format.setLong(MediaFormat.KEY_DURATION, 2000000L);
        ShadowTrackExtractor.addTrack(path, format, new long[] {0, 23219}, 512);
        return path;
    }

    @Test(timeout = 20000)
    public void mixedClipsAreJoinedAsPcmAndEncodedToM4a() throws Exception {
        AudioConcatManager manager = new AudioConcatManager(RuntimeEnvironment.getApplication());
        assertTrue(manager.addAudio(aacFile("a.m4a", 44100, 4096 * 3)));
        String pcm = writeFile("b.pcm", 4096 * 5);
        assertTrue(manager.addAudioPCM(pcm, 44100, 2, 0, 1000000L, true));

        String out = manager.executeConcat();

        assertTrue(out.endsWith(".m4a"));
        assertEquals(4096 * 8, new File(out).length());
        manager.release();
    }

    @Test(timeout = 20000)
    public void clipsOfOneCodecAndRateAreJoinedByStreamCopy() throws Exception {
        AudioConcatManager manager = new AudioConcatManager(RuntimeEnvironment.getApplication());
        assertTrue(manager.addAudio(aacFile("e.m4a", 44100, 16)));
        assertTrue(manager.addAudio(aacFile("f.m4a", 44100, 16)));

        String out = manager.executeConcat();

        // Two samples of 512 bytes from each clip, copied as they are.
        assertTrue(out.endsWith(".m4a"));
        assertEquals(4 * 512, new File(out).length());
    }

    @Test
    public void clipsThatCannotBeReadAreRefused() throws Exception {
        AudioConcatManager manager = new AudioConcatManager(RuntimeEnvironment.getApplication());
        assertFalse(manager.addAudio(dir + "missing.m4a"));
        assertFalse(manager.addAudioPCM(writeFile("c.pcm", 0), 44100, 2, 0, 1000000L, true));
        assertFalse(manager.addAudioPCM(dir + "d.pcm", 0, 2, 0, 1000000L, true));
        assertNull(manager.executeConcat());
    }
}
