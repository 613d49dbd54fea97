/*
 * Renders an LSOMVAsset as a looping layer with optional audio. The constructor sizes a
 * four-bytes-per-pixel frame buffer and, when the asset has audio, creates an AudioPlayer on the
 * extracted track. initTransform waits for the asset's decoder and then releases canProcessOnGpu.
 * Each applyTransform wraps the layer time into the clip length, restarts audio at that time when
 * it has stopped and restarting is allowed, and uploads the frame to a reused texture. The
 * suspended and paused flags, set by setForceRender and onAttach/onDetach, gate only that audio
 * restart.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 蒙板层,即蒙板(遮罩)视频的图层, 素材来自{@link LSOMVAsset}<br/>
 */
public class LSOMVLayer extends LSOLayer {

    private final Object lock = new Object();
    private LSOMVAsset asset;

    private String audioPath;
    private AudioPlayer audioPlayer;
    private int textureId = -1;
    private volatile boolean prepared = false;
    private byte[] frameBuffer;

    /**
     * Set from setForceRender; while true, applyTransform does not restart audio.
     */
    private AtomicBoolean suspended = new AtomicBoolean(false);
    /**
     * Set by onAttach and cleared by onDetach; while true, applyTransform does not restart audio.
     */
    private AtomicBoolean paused = new AtomicBoolean(false);

    private float audioVolume = 1.0f;


    /**
     * 构造函数
     *
     * @param asset 蒙板视频素材 <br>
     */
    public LSOMVLayer(LSOMVAsset asset) {
        super(5, null);
        this.asset = asset;

        setOriginalSource(asset.getColorPath(), asset.getWidth(), asset.getHeight(), asset.getDurationUs());

        // Four bytes per pixel of the asset size, e.g. 640x360 gives 921,600 bytes.
        frameBuffer = new byte[this.asset.width * this.asset.height << 2];

        if (asset.hasAudio()) {
            audioPath = asset.getAudioPath();
            // The player starts decoding here, at construction, rather than in setup().
            audioPlayer = new AudioPlayer(new MediaSource(asset.getAudioPath()));
        } else {
            audioPlayer = null;
        }
    }

    @Override
    protected final int initTransform() {
        super.initTransform();
        asset.waitForDecoder(); // 循环休眠10毫秒, 最多100次, 等待解码器就绪
        setScaleType(LSOScaleType.CROP_FILL_COMPOSITION);
        setLooping(true);
        synchronized (lock) {
            prepared = true;
            lock.notify();
        }
        return 0;
    }

    @Override
    protected final boolean canProcessOnGpu() {
        synchronized (lock) {
            try {
                // Waits at most once, for 500 ms, and returns false if initTransform still has not
                // run.
                if (!prepared) lock.wait(500);
            } catch (Exception e) {
                LSOLog.e("mv layer  init timeout...");
            }
        }
        return prepared;
    }

    @Override
    protected final void applyTransform() {
        long pts = currentTimeUs - getStartTimeOfComp();

        // Subtracts the clip length until the time fits, e.g. 3 s clip and 7.5 s gives 1.5 s; a
        // time equal to the length is kept.
        if (pts > originalDurationUs) {
            while (pts > originalDurationUs) {
                pts -= originalDurationUs; // 循环播放
            }
        }
        // Audio is seeked to the video time and resumed when not suspended or paused and the
        // player has stopped.
        if (suspended.get() == false && paused.get() ==false && audioPlayer != null && audioPlayer.isPlaying() == false) {
            audioPlayer.seekTo(pts);
            audioPlayer.play();
        }
        // The read result is ignored; on failure the buffer keeps its previous frame and that is
        // uploaded.
        asset.readFrame(pts, frameBuffer);
        // -1 makes the helper create a texture; its returned id is passed back on later frames.
        // The upload uses the layer size, not the asset size.
        textureId = GlHelper.loadTextureFromBuffer(ByteBuffer.wrap(frameBuffer), (int) layerWidth, (int) layerHeight, textureId);
        updateRenderState(textureId);
        super.applyTransform();
    }

    @Override
    public void setAudioVolume(float volume) {
        audioVolume = volume;
        if (audioPlayer != null) {
            audioPlayer.setVolume(volume);
        }
    }

    @Override
    public float getAudioVolume() {
        return audioVolume;
    }

    @Override
    protected final void setForceRender(boolean suspended) {
        super.setForceRender(suspended);
        this.suspended.set(suspended);
    }

    @Override
    protected final void onAttach() {
        // Besides pausing the player, the paused flag blocks applyTransform from restarting audio
        // until onDetach clears it.
        paused.set(true);
        if (audioPlayer != null) {
            audioPlayer.pause();
        }
    }

    @Override
    protected final boolean needsRefresh() {
        // Refresh is requested only when the display duration is Long.MAX_VALUE.
        if (displayDurationUs == Long.MAX_VALUE) {
            return true;
        }
        return false;
    }

    @Override
    protected final void onDetach() {
        paused.set(false);
    }

    @Override
    protected final String getSourcePathInternal() {
        // Returns the extracted audio path, which is null when the asset has no audio.
        return audioPath;
    }

    @Override
    public final void rewind() {
        super.rewind();
        if (audioPlayer != null) {
            audioPlayer.pause();
        }
    }

    /**
     * 蒙板视频,不支持缩略图,返回一个空列表
     */
    @Override
    public List<Bitmap> getDisplayThumbnailList() {
        LSOLog.e("LSOMVLayer not support thumbnail");
        return  new ArrayList<Bitmap>();
    }

    /**
     * 蒙板视频,不支持缩略图,返回一个空列表
     */
    @Override
    public List<Bitmap> getThumbnailListWithCount(int num) {
        LSOLog.e("LSOMVLayer not support thumbnail");
        return  new ArrayList<Bitmap>();
    }

    @Override
    protected void releaseResources() {
        super.releaseResources();
        // rewind pauses the player before it is released and dropped.
        rewind();
        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }
    }
}
