package com.lansosdk.box;

import android.content.Context;

/**
 * LSOFakeLayer playing a video file through MediaPlayer, looping, with its own sound at the
 * volume set by setAudioVolume (LSOChannelRender mutes it unless the channel is the music).
 */
final class FakeVideoLayer extends LSOFakeLayer {

    private MediaPlayerSource player;
    private float audioVolume = 1.0f;
    private VideoListener videoListener;
    private int videoWidth;
    private int videoHeight;
    private boolean playbackStarted = false;

    FakeVideoLayer(Context context, String path) {
        super(7);
        // Probed once, here, for the size and duration; the player opens the file separately.
        MediaSource info = new MediaSource(path);
        info.prepare();
        videoWidth = info.getWidth();
        videoHeight = info.getHeight();
        setAssetInfo(path, videoWidth, videoHeight, info.getDurationUs());
        // Made at the default volume 1.0; LSOChannelRender lowers it through setAudioVolume.
        player = new MediaPlayerSource(path, null, audioVolume);
    }

    void setVideoListener(VideoListener listener) {
        videoListener = listener;
    }

    @Override
    public void setAudioVolume(float volume) {
        audioVolume = volume;
        // After release the player is null, so only the stored volume changes.
        if (player != null) {
            player.setVolume(volume);
        }
    }

    @Override
    public float getAudioVolume() {
        return audioVolume;
    }

    @Override
    protected int prepareFrame() {
        int ret = super.prepareFrame();
        // Runs only while there is no OES target; the target made here keeps later calls from
        // attaching again.
        if (player != null && !hasOesTarget()) {
            player.deleteFiles(); // starts the asynchronous prepare
            player.attachTexture(createOesTarget(videoWidth, videoHeight));
        }
        return ret;
    }

    /**
     * Playback starts on the first frame; until the player gives a picture the buffer stays clear.
     */
    @Override
    protected void updateFrame() {
        if (player == null || !hasOesTarget()) {
            return;
        }
        // Started once, on the first frame after the target exists, not when the layer is made.
        if (!playbackStarted) {
            player.startPlayback();
            playbackStarted = true;
        }
        boolean newFrame = player.isFrameAvailable();
        if (newFrame) {
            player.updateTexture(oesMatrix);
        }
        // Called every frame; newFrame tells it whether the texture holds a new picture.
        drawOesTarget(newFrame);
    }

    @Override
    protected void release() {
        super.release();
        if (player != null) {
            player.release();
            // Set to null so later updateFrame and setAudioVolume calls do nothing.
            player = null;
        }
    }
}
