package com.lansosdk.box;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One layer's view of a VideoAsset: a cut range, speed, direction and crop for the frames, and
 * the clip's sound played alongside in preview.
 */
final class ConcatReader {

    private final VideoAsset asset;
    private AudioPlayer audioPlayer = null;

    private long cutStartUs = 0;
    private long cutEndUs;
    float speed = 1.0f;
    final AtomicBoolean reversed = new AtomicBoolean(false);
    private long lastSourceUs = -1;
    private int cropX, cropY, cropWidth, cropHeight;
    private byte[] fullFrame = null;
    private String tag = null;

    ConcatReader(VideoAsset asset) {
        this.asset = asset;
        this.cutEndUs = asset.source.getDurationUs();
    }

    /**
     * Sets up the clip's sound, if it has any.
     */
    void prepare() {
        if (audioPlayer == null && asset.source.hasAudio()) {
            audioPlayer = new AudioPlayer(asset.source);
            audioPlayer.setLoopRange(cutStartUs, cutEndUs);
        }
    }

    void setTag(String value) {
        tag = value;
    }

    String getPath() {
        return asset.videoPath;
    }

    int getWidth() {
        return cropWidth > 0 ? cropWidth : asset.source.getWidth();
    }

    int getHeight() {
        return cropHeight > 0 ? cropHeight : asset.source.getHeight();
    }

    /**
     * Size of the frames readFrame() gives.
     */
    int getTextureWidth() {
        return cropWidth > 0 ? cropWidth : asset.getFrameWidth();
    }

    int getTextureHeight() {
        return cropHeight > 0 ? cropHeight : asset.getFrameHeight();
    }

    int getRotation() {
        return asset.getRotation();
    }

    /**
     * Length of the cut range at the current speed.
     */
    long getDurationUs() {
        return (long) ((cutEndUs - cutStartUs) / speed);
    }

    long getCutStartTimeUs() {
        return cutStartUs;
    }

    long getCutEndTimeUs() {
        return cutEndUs;
    }

    void setCutDuration(long startUs, long endUs) {
        long duration = asset.source.getDurationUs();
        cutStartUs = Math.max(0, Math.min(startUs, duration));
        cutEndUs = endUs > cutStartUs && endUs <= duration ? endUs : duration;
        lastSourceUs = -1;
        if (audioPlayer != null) {
            audioPlayer.setLoopRange(cutStartUs, cutEndUs);
        }
    }

    /**
     * Keeps only this part of each frame; sides are made even.
     */
    void setCrop(int x, int y, int width, int height) {
        cropX = x & ~1;
        cropY = y & ~1;
        cropWidth = width & ~1;
        cropHeight = height & ~1;
        lastSourceUs = -1;
    }

    void setSpeed(float value) {
        if (value > 0) {
            speed = value;
        }
    }

    void setReverse(boolean value) {
        reversed.set(value);
        lastSourceUs = -1;
    }

    void setVolume(float value) {
        if (audioPlayer != null) {
            audioPlayer.setVolume(value);
        }
    }

    void setMuted(boolean muted) {
        if (audioPlayer != null) {
            audioPlayer.setMute(muted);
        }
    }

    void play() {
        if (audioPlayer != null) {
            audioPlayer.play();
        }
    }

    void pause() {
        if (audioPlayer != null) {
            audioPlayer.pause();
        }
    }

    /**
     * Pauses the sound and goes back to the start of the cut range.
     */
    void stop() {
        lastSourceUs = -1;
        if (audioPlayer != null) {
            audioPlayer.pause();
            audioPlayer.seekTo(cutStartUs);
        }
    }

    /**
     * Fills buffer with the frame for a time from the layer's start. Returns false when that
     * frame was already given and force is false, or when the asset can't give it yet.
     */
    boolean readFrame(long layerUs, byte[] buffer, boolean force) {
        long offsetUs = (long) (Math.max(0, layerUs) * speed);
        long sourceUs = reversed.get() ? cutEndUs - offsetUs : cutStartUs + offsetUs;
        sourceUs = Math.max(cutStartUs, Math.min(sourceUs, cutEndUs));
        long intervalUs = asset.source.getFrameIntervalUs();
        if (!force && lastSourceUs >= 0 && Math.abs(sourceUs - lastSourceUs) < intervalUs) {
            return false;
        }
        boolean read;
        if (cropWidth > 0 && cropHeight > 0) {
            int fw = asset.getFrameWidth();
            int fh = asset.getFrameHeight();
            if (fullFrame == null || fullFrame.length != fw * fh * 3 / 2) {
                fullFrame = new byte[fw * fh * 3 / 2];
            }
            read = asset.readFrame(sourceUs, fullFrame) && cropYuv(fullFrame, fw, fh, buffer);
        } else {
            read = asset.readFrame(sourceUs, buffer);
        }
        if (read) {
            lastSourceUs = sourceUs;
        }
        return read;
    }

    /**
     * Copies the crop rectangle of a 4:2:0 frame with an interleaved chroma plane.
     */
    private boolean cropYuv(byte[] src, int srcWidth, int srcHeight, byte[] dst) {
        if (cropX + cropWidth > srcWidth || cropY + cropHeight > srcHeight || dst.length < cropWidth * cropHeight * 3 / 2) {
            return false;
        }
        int pos = 0;
        for (int r = 0; r < cropHeight; r++) {
            System.arraycopy(src, (cropY + r) * srcWidth + cropX, dst, pos, cropWidth);
            pos += cropWidth;
        }
        int uvStart = srcWidth * srcHeight;
        for (int r = 0; r < cropHeight / 2; r++) {
            System.arraycopy(src, uvStart + (cropY / 2 + r) * srcWidth + cropX, dst, pos, cropWidth);
            pos += cropWidth;
        }
        return true;
    }

    void release() {
        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }
    }
}
