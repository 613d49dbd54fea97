package com.lansosdk.box;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Encodes a raw PCM file (44100 Hz, stereo, s16le) to an AAC .m4a file with AacEncoder.
 */
final class PcmToAacEncoder {

    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNELS = 2;
    private static final int BIT_RATE = 128000;

    /**
     * @return false when the encoder cannot start or the PCM file cannot be read.
     */
    boolean encode(String pcmPath, String outPath) {
        AacEncoder encoder = new AacEncoder();
        // A failed start releases here, since the try block and its stop() are never reached.
        if (!encoder.start(outPath, CHANNELS, SAMPLE_RATE, BIT_RATE)) {
            LSOLog.e("PcmToAacEncoder start error.");
            encoder.release();
            return false;
        }
        boolean ok = false;
        InputStream in = null;
        try {
            in = new FileInputStream(pcmPath);
            // 1024 samples per channel at 2 bytes each: 1024 * 2 * 2 = 4096 bytes a frame.
            byte[] frame = new byte[1024 * 2 * CHANNELS];
            int read;
            // A short tail is padded with silence so the last samples are not dropped.
            while ((read = readFrame(in, frame)) > 0) {
                for (int i = read; i < frame.length; i++) {
                    frame[i] = 0;
                }
                encoder.feedInput(frame);
            }
            // Reached only after the whole file is fed; any exception leaves ok false.
            ok = true;
        } catch (Exception e) {
            LSOLog.e("PcmToAacEncoder encode error.", e);
        } finally {
            FileUtils.closeQuietly(in);
            encoder.stop();
        }
        return ok;
    }

    /**
     * Fills frame unless the stream ends first, so a short count means end of stream and 0 means
     * nothing was left.
     */
    private static int readFrame(InputStream in, byte[] frame) throws IOException {
        int total = 0;
        while (total < frame.length) {
            int n = in.read(frame, total, frame.length - total);
            if (n < 0) {
                break;
            }
            total += n;
        }
        return total;
    }
}
