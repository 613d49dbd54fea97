package com.lansosdk.stubs;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurface;

import java.io.IOException;

/**
 * Stand-in for what Robolectric's MediaPlayer shadow leaves to the device's player: the video's size, read
 * from the file's video track as MediaExtractor gives it (see ShadowTrackExtractor), and the picture: while
 * playing, one frame every 40 ms drawn into the Surface given to setSurface, which tells that Surface's
 * SurfaceTexture a frame is available.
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
            getHandler().postDelayed(this, FRAME_MS);
        }
    };

    @Implementation
    protected void setDataSource(String path) throws IOException {
        this.path = path;
        super.setDataSource(path);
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
}
