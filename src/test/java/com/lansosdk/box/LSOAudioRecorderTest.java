/*
 * Robolectric test of LSOAudioRecorder, which reads the microphone through ShadowAudioRecord and
 * stop() returns a WAV file. feedTenReads installs a source that serves ten numbered 2048-byte
 * reads and then returns 0. The test starts the recorder, waits until all ten reads are taken,
 * stops it, and checks the 44-byte header and that each mono sample appears twice in the stereo
 * data. A second test checks that stop without start gives null.
 */
package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class LSOAudioRecorderTest {

    /** The microphone gives ten reads of 2048 bytes, its samples counting up from 1, then nothing. */
    private static AtomicInteger feedTenReads() {
        final AtomicInteger reads = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Only 2048-byte reads count as recording, so other reads leave the counter alone.
                if (size != 2048) {
                    return size; // the microphone check in LanSoEditorBox.init
                }
                // After ten reads the source is empty; the 2 ms sleep keeps a reader that calls
                // again at once from busy-looping.
                if (reads.get() >= 10) {
                    try {
                        Thread.sleep(2);
                    } catch (InterruptedException e) {
                        return 0;
                    }
                    return 0;
                }
                for (int i = 0; i < size; i += 2) {
                    // Read 0 writes samples 1..1024 and read 1 writes 1025..2048, up to 10240,
                    // which fits a signed 16-bit value; each is stored low byte first.
                    int sample = reads.get() * 1024 + i / 2 + 1;
                    data[offset + i] = (byte) sample;
                    data[offset + i + 1] = (byte) (sample >> 8);
                }
                reads.incrementAndGet();
                return size;
            }
        });
        return reads;
    }

    @Test(timeout = 20000)
    public void stopGivesWavOfTheStereoSamplesRead() throws Exception {
        LanSoEditorBox.init(RuntimeEnvironment.getApplication());
        AtomicInteger reads = feedTenReads();
        LSOAudioRecorder recorder = new LSOAudioRecorder();
        recorder.start();
        assertTrue(recorder.isRecording());
        while (reads.get() < 10) {
            Thread.sleep(5);
        }
        String wav = recorder.stop();

        // 10 × 2048 × 2 = 40960 bytes of PCM data.
        int pcmBytes = 10 * 2048 * 2; // mono 16-bit in, stereo out
        assertTrue(wav.endsWith(".wav"));
        // The standard 44-byte WAV header followed by the data and nothing more.
        assertEquals(44 + pcmBytes, new File(wav).length());
        byte[] bytes = new byte[44 + pcmBytes];
        RandomAccessFile file = new RandomAccessFile(wav, "r");
        file.readFully(bytes);
        file.close();
        ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(bytes, 0, 4, "US-ASCII"));
        // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the data.
        assertEquals(36 + pcmBytes, b.getInt(4));
        // At WAV header offsets: channel count at 22, sample rate at 24, and data size at 40.
        assertEquals(2, b.getShort(22));
        assertEquals(44100, b.getInt(24));
        assertEquals(pcmBytes, b.getInt(40));
        // each microphone sample is there twice, left and right
        for (int i = 0; i < pcmBytes / 2; i++) {
            // Shorts 0 and 1 both hold 1, shorts 2 and 3 hold 2, and so on: left and right carry
            // the same sample.
            assertEquals(i / 2 + 1, b.getShort(44 + 2 * i));
        }
    }

    @Test
    public void stopWithoutStartGivesNoFile() {
        assertNull(new LSOAudioRecorder().stop());
    }
}
