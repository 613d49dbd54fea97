package com.lansosdk.stubs;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Stand-in for what Robolectric's MediaPlayer shadow leaves to the device's player: the video's size, read
 * from the file's video track as MediaExtractor gives it (see ShadowTrackExtractor); the media's length, from
 * its tracks there or, for a WAV file, its data size over its byte rate, so that the position moves on with
 * the clock while playing and completion comes at the end; and the picture: while playing, one frame every
 * 40 ms drawn into the Surface given to setSurface, which tells that Surface's SurfaceTexture a frame is
 * available.
 */
@Implements(MediaPlayer.class)
public class ShadowVideoMediaPlayer extends ShadowMediaPlayer {

    private static final long FRAME_MS = 40;

    private String path;
    private Surface surface;
    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (!isReallyPlaying()) {
                return;
            }
            if (surface != null) {
                ShadowSurfaceCodec.frameAvailable(((ShadowSurface) Shadow.extract(surface)).getSurfaceTexture());
            }
            // A frame is announced every 40 ms whatever the video's frame rate.
            getHandler().postDelayed(this, FRAME_MS);
        }
    };

    @Implementation
    protected void setDataSource(String path) throws IOException {
        this.path = path;
        super.setDataSource(path);
    }

    @Implementation
    protected void setDataSource(Context context, Uri uri) throws IOException {
        this.path = uri.getPath();
        super.setDataSource(context, uri);
    }

    @Override
    public void doSetDataSource(DataSource source) {
        int ms = path == null || getMediaInfo(source) != null ? -1 : durationMs();
        if (ms >= 0) {
            addMediaInfo(source, new MediaInfo(ms, 0));
        }
        super.doSetDataSource(source);
    }

    @Implementation
    protected void setSurface(Surface surface) {
        this.surface = surface;
    }

    @Implementation
    protected int getVideoWidth() {
        return videoSize(MediaFormat.KEY_WIDTH);
    }

    @Implementation
    protected int getVideoHeight() {
        return videoSize(MediaFormat.KEY_HEIGHT);
    }

    @Override
    public void doStart() {
        super.doStart();
        getHandler().removeCallbacks(frame);
        getHandler().post(frame);
    }

    private int videoSize(String key) {
        if (path == null) {
            return 0;
        }
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                if (format.getString(MediaFormat.KEY_MIME).startsWith("video/")) {
                    return format.getInteger(key);
                }
            }
        } catch (IOException e) {
            // no such media
        } finally {
            extractor.release();
        }
        return 0;
    }

    /** The longest track's duration, or a WAV file's; -1 for media neither knows. */
    private int durationMs() {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            long us = 0;
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                us = Math.max(us, format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) : 0);
            }
            return (int) (us / 1000);
        } catch (IOException e) {
            // not registered: perhaps a WAV file
        } finally {
            extractor.release();
        }
        byte[] h = new byte[44];
        try (RandomAccessFile f = new RandomAccessFile(path, "r")) {
            f.readFully(h);
        } catch (IOException e) {
            return -1;
        }
        if (!new String(h, 0, 4).equals("RIFF") || !new String(h, 8, 4).equals("WAVE")) {
            return -1;
        }
        // Reads the byte rate at 28 and the data size at 40, as in a plain 44-byte header;
        // Android's player parses the chunks. For example, 176400 data bytes at 44100 bytes a
        // second give 4000 ms.
        return (int) (littleEndian(h, 40) * 1000 / littleEndian(h, 28));
    }

    private static long littleEndian(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (long) (b[at + 3] & 0xff) << 24;
    }
}
