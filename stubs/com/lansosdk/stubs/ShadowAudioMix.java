package com.lansosdk.stubs;

import com.lansosdk.box.AudioMix;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native PCM mixer (AudioMix.audioSampleMix / adjustSampleVolume). Format 2 is the one the
 * project passes, with interleaved 16-bit little-endian samples: each sample is scaled by its volume, the two
 * inputs are summed, and the result is clipped to 16 bits. Other formats write nothing and return 0.
 */
@Implements(AudioMix.class)
public class ShadowAudioMix {

    @Implementation
    protected static int adjustSampleVolume(int format, byte[] buf1, float vol1, byte[] output) {
        return audioSampleMix(format, buf1, null, vol1, 0f, output);
    }

    @Implementation
    protected static int audioSampleMix(int format, byte[] buf1, byte[] buf2, float vol1, float vol2, byte[] output) {
        if (format != 2) {
            return 0;
        }
        int n = Math.min(buf1.length, output.length) & ~1;
        for (int i = 0; i < n; i += 2) {
            float s = sample(buf1, i) * vol1;
            if (buf2 != null && i + 1 < buf2.length) {
                s += sample(buf2, i) * vol2;
            }
            int v = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(s)));
            output[i] = (byte) v;
            output[i + 1] = (byte) (v >> 8);
        }
        return n;
    }

    private static int sample(byte[] d, int i) {
        return (short) ((d[i] & 0xff) | (d[i + 1] << 8));
    }
}
