/*
 * Wraps one AeDecoder that turns a span of a video into frames sized for a named image of an AE
 * drawable. The constructor opens the video and fixes the output size and frame gap. The setters
 * only store values, and start() hands them all to the decoder in a fixed order before decoding
 * begins, so setters called after start() have no effect. getDecoder exposes the running decoder,
 * and release() frees it.
 */
package com.lansosdk.LanSongAe;

import com.lansosdk.box.AeDecoder;
import com.lansosdk.box.LSOLog;
import com.lansosdk.box.LSOScaleType;
import com.lansosdk.box.MediaSource;
import com.lansosdk.box.ScaleModes;

/**
 * Decodes a video into bitmaps the size of an image layer, so the video plays in that layer.
 * The settings are kept and handed to the decoder when start() opens it.
 */
public class VideoBitmapTask {
    private final AeDecoder decoder;
    private final long startUs;
    private final long endUs;
    private final int outWidth;
    private final int outHeight;
    private boolean looping;
    private LSOScaleType scaleType;
    private float positionX, positionY;
    private float scaleWidth, scaleHeight;
    private float angleInImage;
    private int backgroundColor;
    private int rotateAngle;
    private boolean started;

    /**
     * prepare() is checked first, so a video that cannot be opened throws before any field or
     * decoder is set up.
     */
    public VideoBitmapTask(String imageId, String videoPath, long startUs, long endUs, AeDrawable drawable) {
        MediaSource source = new MediaSource(videoPath);
        if (!source.prepare()) {
            throw new IllegalArgumentException("video can not be opened: " + videoPath);
        }
        this.startUs = startUs;
        this.endUs = endUs;
        LSOAeImage image = drawable.getImages() != null ? drawable.getImages().get(imageId) : null;
        // The output size comes from the image entry keyed by imageId. When the drawable has no
        // image map or no such id, the video's own size is used, so a 1920x1080 video with no
        // matching image decodes at 1920x1080.
        outWidth = image != null ? image.getWidth() : source.getWidth();
        outHeight = image != null ? image.getHeight() : source.getHeight();
        decoder = new AeDecoder(source, videoPath);
        // Decoded frames are spaced by the drawable's frame duration, so the video advances in
        // step with the composition's frames.
        decoder.setFrameGapUs(drawable.getFrameDuration());
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public void setScaleType(LSOScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public void setPositionInImage(float x, float y) {
        positionX = x;
        positionY = y;
    }

    public void setScaleInImage(float width, float height) {
        scaleWidth = width;
        scaleHeight = height;
    }

    public void setAngleInImage(float angle) {
        angleInImage = angle;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public void setRotateAngle(int angle) {
        rotateAngle = angle;
    }

    /**
     * Opens the decoder on [startUs, endUs] and starts decoding; a second call does nothing.
     */
    public void start() {
        if (started) {
            return;
        }
        started = true;
        decoder.setLooping(looping);
        decoder.initSource();
        // An end that is not after the start means no end, so startUs 0 with endUs 0 previews from
        // 0 to Long.MAX_VALUE.
        long end = endUs > startUs ? endUs : Long.MAX_VALUE;
        decoder.setPreviewRange(startUs, end);
        decoder.startProcessing(outWidth, outHeight);
        // Filling types cover the image and crop; the others fit the video inside it.
        if (scaleType == LSOScaleType.CROP_FILL_COMPOSITION || scaleType == LSOScaleType.FILL_COMPOSITION) {
            decoder.setScaleMode(ScaleModes.FIT_SIZE);
        } else {
            decoder.setScaleMode(ScaleModes.FIT_INSIDE);
        }
        // Zero values mean unset, so size, position and both angles reach the decoder only when
        // set. The background colour is always passed, and it is 0 if setBackgroundColor was never
        // called.
        if (scaleWidth > 0 && scaleHeight > 0) {
            decoder.setScaledSize((int) scaleWidth, (int) scaleHeight);
        }
        if (positionX != 0 || positionY != 0) {
            decoder.setPosition((int) positionX, (int) positionY);
        }
        if (angleInImage != 0) {
            decoder.setRotateOffset((int) angleInImage);
        }
        decoder.setColor(backgroundColor);
        if (rotateAngle != 0) {
            decoder.setRotateOffsetDegrees(rotateAngle);
        }
        decoder.start();
        LSOLog.d("VideoBitmapTask start " + outWidth + "x" + outHeight + " range " + startUs + "-" + endUs);
    }

    public AeDecoder getDecoder() {
        return decoder;
    }

    public void release() {
        decoder.release();
    }
}
