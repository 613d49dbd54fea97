package com.lansosdk.stubs;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.lansosdk.box.LayerShader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the native engine's frame reader behind LayerShader.fox1, fox22, fox3 and fox4 (the library is not
 * in this project). fox1 opens a video's first video track with MediaExtractor and a MediaCodec decoder giving
 * YUV 4:2:0 planar frames; fox22 reads the next frame of a colour and an alpha video (or, for a time of 0 or more,
 * the first frame at or after it) into ARGB_8888 pixels: colour from the colour video's YUV (BT.601), alpha from the
 * alpha video's luma; it returns the colour frame's time. fox4 says the last read found no frame; fox3 closes.
 * No licence or feature check goes through here. Tests that read MV frames name it in {@code @Config(shadows = ...)};
 * it is not global, because other code takes a non-zero fox1 handle as leave to use the native soft decoder. It
 * extends ShadowLayerShaderPlain, which it replaces in those tests, so gxo7, fox5 and fox520 work there too.
 */
@Implements(LayerShader.class)
public class ShadowLayerShader extends ShadowLayerShaderPlain {

    private static final Map<Long, Reader> READERS = new HashMap<>();
    private static long lastHandle;

    private static final class Reader {
        final MediaExtractor extractor;
        final MediaCodec decoder;
        final int width;
        final int height;
        final byte[] frame;
        final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean inputDone;
        boolean ended;

        Reader(MediaExtractor extractor, MediaCodec decoder, int width, int height) {
            this.extractor = extractor;
            this.decoder = decoder;
            this.width = width;
            this.height = height;
            this.frame = new byte[width * height * 3 / 2];
        }

        /** Decodes into frame; false at the end of the video. */
        boolean next(long timeUs) {
            if (timeUs >= 0) {
                extractor.seekTo(timeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                decoder.flush();
                inputDone = false;
            }
            for (int idle = 0; idle < 100; ) {
                if (!inputDone) {
                    int in = decoder.dequeueInputBuffer(10000);
                    if (in >= 0) {
                        int size = extractor.readSampleData(decoder.getInputBuffer(in), 0);
                        if (size < 0) {
                            decoder.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            decoder.queueInputBuffer(in, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                int out = decoder.dequeueOutputBuffer(info, 10000);
                if (out < 0) {
                    idle++;
                    continue;
                }
                boolean wanted = info.size > 0 && (timeUs < 0 || info.presentationTimeUs >= timeUs);
                if (wanted) {
                    ByteBuffer buffer = decoder.getOutputBuffer(out);
                    buffer.position(info.offset);
                    buffer.get(frame, 0, Math.min(info.size, frame.length));
                }
                decoder.releaseOutputBuffer(out, false);
                if (wanted) {
                    return true;
                }
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
            ended = true;
            return false;
        }

        void release() {
            decoder.stop();
            decoder.release();
            extractor.release();
        }
    }

    @Implementation
    protected static long fox1(String path) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("video/")) {
                    extractor.selectTrack(i);
                    MediaCodec decoder = MediaCodec.createDecoderByType(mime);
                    decoder.configure(format, null, null, 0);
                    decoder.start();
                    Reader reader = new Reader(extractor, decoder, format.getInteger(MediaFormat.KEY_WIDTH),
                            format.getInteger(MediaFormat.KEY_HEIGHT));
                    synchronized (READERS) {
                        READERS.put(++lastHandle, reader);
                        return lastHandle;
                    }
                }
            }
        } catch (Exception e) {
            // no readable video: handle 0, as the native reader gives
        }
        extractor.release();
        return 0;
    }

    @Implementation
    protected static long fox22(long video, long alpha, long timeUs, int[] pixels) {
        Reader colour = reader(video);
        Reader mask = reader(alpha);
        if (colour == null || !colour.next(timeUs)) {
            return -1;
        }
        if (mask != null) {
            mask.next(timeUs);
        }
        int w = colour.width;
        int h = colour.height;
        byte[] yuv = colour.frame;
        for (int i = 0; i < pixels.length && i < w * h; i++) {
            int x = i % w;
            int y = i / w;
            int c = (y / 2) * (w / 2) + x / 2;
            float luma = yuv[i] & 0xff;
            float u = (yuv[w * h + c] & 0xff) - 128;
            float v = (yuv[w * h + w * h / 4 + c] & 0xff) - 128;
            int r = clamp(luma + 1.402f * v);
            int g = clamp(luma - 0.344f * u - 0.714f * v);
            int b = clamp(luma + 1.772f * u);
            int a = mask != null && i < mask.width * mask.height ? mask.frame[i] & 0xff : 255;
            // ARGB_8888 keeps R, G, B, A in memory order, which is 0xAABBGGRR in a little-endian int.
            pixels[i] = a << 24 | b << 16 | g << 8 | r;
        }
        return colour.info.presentationTimeUs;
    }

    @Implementation
    protected static boolean fox4(long handle) {
        Reader reader = reader(handle);
        return reader == null || reader.ended;
    }

    @Implementation
    protected static int fox3(long handle) {
        Reader reader;
        synchronized (READERS) {
            reader = READERS.remove(handle);
        }
        if (reader != null) {
            reader.release();
        }
        return 0;
    }

    private static Reader reader(long handle) {
        synchronized (READERS) {
            return READERS.get(handle);
        }
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }

    @Resetter
    public static void reset() {
        synchronized (READERS) {
            READERS.clear();
        }
    }
}
