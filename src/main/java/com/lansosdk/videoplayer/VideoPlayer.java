/*
 * Adapts android.media.MediaPlayer to this package's player interface. Each MediaPlayer callback
 * is forwarded to the matching listener with this wrapper as its source, and most calls pass
 * straight through. The only extra state is the requested speed and a prepared flag. The flag is
 * set in the prepared callback and cleared by prepareAsync, stop, reset and release. A speed
 * requested before preparation is held and applied just before the prepared listener runs.
 */
package com.lansosdk.videoplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.view.Surface;

import java.io.IOException;

/**
 * Media player playing through android.media.MediaPlayer, with the listener types of this
 * package. Times are in milliseconds.
 */
public class VideoPlayer {

    /**
     * Created with the wrapper and never replaced, so after release() every later call reaches a
     * released MediaPlayer.
     */
    private final MediaPlayer player = new MediaPlayer();

    private PlayerPreparedListener preparedListener;
    private LXPlayerCompletionListener completionListener;
    private OnLSOPlayerVideoSizeChangedListener videoSizeChangedListener;
    private OnLSOPlayerSeekCompleteListener seekCompleteListener;
    private OnLSOPlayerInfoListener infoListener;
    private OnLSOPlayerErrorListener errorListener;
    private OnLSOPlayerBufferingUpdateListener bufferingUpdateListener;

    private float speed = 1.0f;
    private boolean prepared = false;

    public VideoPlayer() {
        // The callbacks are registered once and read the listener fields when an event arrives, so
        // listeners can be set or replaced at any time, and a null listener is skipped.
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The speed is applied before prepared is set and before the user's listener runs,
                // so that listener already sees the requested speed. With prepared still false,
                // applySpeed acts only if the speed differs from 1.0.
                applySpeed();
                prepared = true;
                if (preparedListener != null) {
                    preparedListener.onPrepared(VideoPlayer.this);
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (completionListener != null) {
                    completionListener.onCompletion(VideoPlayer.this);
                }
            }
        });
        player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                if (videoSizeChangedListener != null) {
                    // MediaPlayer reports no sample aspect ratio, so 1/1 is passed, matching
                    // getVideoSarNum and getVideoSarDen.
                    videoSizeChangedListener.onVideoSizeChanged(VideoPlayer.this, width, height, 1, 1);
                }
            }
        });
        player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                if (seekCompleteListener != null) {
                    seekCompleteListener.onSeekComplete(VideoPlayer.this);
                }
            }
        });
        player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                return infoListener != null && infoListener.onInfo(VideoPlayer.this, what, extra);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Without a listener this returns false, which marks the error as unhandled, and
                // MediaPlayer then calls the completion callback.
                return errorListener != null && errorListener.onError(VideoPlayer.this, what, extra);
            }
        });
        player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                if (bufferingUpdateListener != null) {
                    bufferingUpdateListener.onBufferingUpdate(VideoPlayer.this, percent);
                }
            }
        });
    }

    /**
     * Options of the native player engine. MediaPlayer has none of them, so they are ignored.
     */
    public void setOption(int category, String name, long value) {
    }

    public void setDataSource(Context context, Uri uri) throws IOException {
        player.setDataSource(context, uri);
    }

    public void setSurface(Surface surface) {
        player.setSurface(surface);
    }

    public void prepareAsync() {
        // Cleared before preparing, so a setSpeed call during preparation only stores the value
        // until onPrepared applies it.
        prepared = false;
        player.prepareAsync();
    }

    public void start() {
        player.start();
    }

    public void pause() {
        player.pause();
    }

    public void stop() {
        player.stop();
        prepared = false;
    }

    public void reset() {
        player.reset();
        prepared = false;
    }

    public void release() {
        player.release();
        prepared = false;
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public void seekTo(int ms) {
        player.seekTo(ms);
    }

    public long getDuration() {
        // MediaPlayer's int duration in milliseconds, widened to long.
        return player.getDuration();
    }

    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public void setLooping(boolean looping) {
        player.setLooping(looping);
    }

    public void setVolume(float left, float right) {
        player.setVolume(left, right);
    }

    /**
     * Playback speed; it takes effect once the player is prepared.
     */
    public void setSpeed(float value) {
        speed = value;
        if (prepared) {
            applySpeed();
        }
    }

    private void applySpeed() {
        // PlaybackParams needs API 23, so older devices keep normal speed. Once prepared, the call
        // runs even at 1.0, so a return to normal speed is applied. Before that, an unchanged 1.0
        // is skipped.
        if ((speed != 1.0f || prepared) && Build.VERSION.SDK_INT >= 23) {
            try {
                PlaybackParams params = player.getPlaybackParams();
                // If setting the speed throws, the error is swallowed and the requested speed
                // stays stored.
                player.setPlaybackParams(params.setSpeed(speed));
            } catch (Exception e) {
                // not supported for this source
            }
        }
    }

    public void setScreenOnWhilePlaying(boolean screenOn) {
        player.setScreenOnWhilePlaying(screenOn);
    }

    public int getVideoWidth() {
        return player.getVideoWidth();
    }

    public int getVideoHeight() {
        return player.getVideoHeight();
    }

    /**
     * MediaPlayer reports no sample aspect ratio; pixels are square.
     */
    public int getVideoSarNum() {
        return 1;
    }

    public int getVideoSarDen() {
        return 1;
    }

    public void setOnPreparedListener(PlayerPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnCompletionListener(LXPlayerCompletionListener listener) {
        completionListener = listener;
    }

    public void setOnVideoSizeChangedListener(OnLSOPlayerVideoSizeChangedListener listener) {
        videoSizeChangedListener = listener;
    }

    public void setOnSeekCompleteListener(OnLSOPlayerSeekCompleteListener listener) {
        seekCompleteListener = listener;
    }

    public void setOnInfoListener(OnLSOPlayerInfoListener listener) {
        infoListener = listener;
    }

    public void setOnErrorListener(OnLSOPlayerErrorListener listener) {
        errorListener = listener;
    }

    public void setOnBufferingUpdateListener(OnLSOPlayerBufferingUpdateListener listener) {
        bufferingUpdateListener = listener;
    }
}
