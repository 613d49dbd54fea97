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
    private int[] textureIds = new int[1];
    private float[] transformMatrix = new float[16];
    private FrameBuffer3 renderTarget;
    private GlRenderState shader;
    private LayerRenderer drawer;
    private boolean playbackStarted = false;

    FakeVideoLayer(Context context, String path) {
        super(7);
        MediaSource info = new MediaSource(path);
        info.prepare();
        videoWidth = info.getWidth();
        videoHeight = info.getHeight();
        setAssetInfo(path, videoWidth, videoHeight, info.getDurationUs());
        player = new MediaPlayerSource(path, null, audioVolume);
    }

    void setVideoListener(VideoListener listener) {
        videoListener = listener;
    }

    @Override
    public void setAudioVolume(float volume) {
        audioVolume = volume;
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
        if (player != null && renderTarget == null) {
            player.deleteFiles(); // starts the asynchronous prepare
            textureIds[0] = FBOProgram.createTextureObject();
            player.attachTexture(textureIds[0]);
            shader = new GlRenderState();
            drawer = new LayerRenderer(new VertexBuffer(GlConstants.MATRIX_BOX));
            drawer.setScale(1, 1);
            drawer.setPosition(videoWidth / 2.0f, videoHeight / 2.0f);
            drawer.setSize(videoWidth, videoHeight);
            renderTarget = new FrameBuffer3(videoWidth, videoHeight);
        }
        return ret;
    }

    /**
     * Playback starts on the first frame; until the player gives a picture the buffer stays clear.
     */
    @Override
    protected void updateFrame() {
        if (player == null || renderTarget == null) {
            return;
        }
        if (!playbackStarted) {
            player.startPlayback();
            playbackStarted = true;
        }
        if (player.isFrameAvailable()) {
            player.updateTexture(transformMatrix);
            renderTarget.bind();
            drawer.draw(shader, textureIds[0], transformMatrix);
            renderTarget.unbind();
        }
    }

    @Override
    protected void updateTransform() {
        if (renderTarget != null) {
            setTextureId(renderTarget.getTextureId());
        }
        super.updateTransform();
    }

    @Override
    protected void release() {
        super.release();
        if (player != null) {
            player.release();
            player = null;
        }
        if (renderTarget != null) {
            renderTarget.release();
            renderTarget = null;
        }
        if (shader != null) {
            shader.release();
            shader = null;
        }
        if (textureIds[0] > 0) {
            GlUtils.deleteTextures(1, textureIds);
            textureIds[0] = 0;
        }
    }
}
