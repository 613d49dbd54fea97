package com.lansosdk.aex;

import com.lansosdk.LanSongAe.LSOAEVideoSetting;
import com.lansosdk.aex.render.AexImageBody;
import com.lansosdk.aex.render.layer.AexLayer;
import com.lansosdk.box.LSOBitmapAsset;
import com.lansosdk.box.LSOLog;
import com.lansosdk.box.MediaSource;

import java.util.ArrayList;

/**
 * A parsed aex template: its size, rate and duration, its image and text layers in drawing
 * order (each with a body that holds one transform per frame), and the images and texts a user
 * may replace.
 */
public class AexComposition {
    private int width;
    private int height;
    private float frameRate;
    private int frameCount;
    private final ArrayList<AexLayer> layers = new ArrayList<>();
    private final ArrayList<AexImageBody> imageBodies = new ArrayList<>();
    private final ArrayList<LSOAexImage> images = new ArrayList<>();
    private final ArrayList<LSOAexText> texts = new ArrayList<>();

    public AexComposition() {
    }

    /**
     * Until this is called all four stay 0, so getDurationUs returns 0.
     */
    public void setSize(int width, int height, float frameRate, int frameCount) {
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.frameCount = frameCount;
    }

    /**
     * Adds a layer; a body with a text spec becomes a replaceable text, any other a replaceable
     * image.
     */
    public void addLayer(AexImageBody body) {
        layers.add(new AexLayer(body));
        imageBodies.add(body);
        // Texts and images are numbered separately, each from its own list's size.
        if (body.bodyParams != null) {
            texts.add(new LSOAexText(texts.size(), body.startUs, body.bodyParams, body.durationUs, body));
        } else {
            images.add(new LSOAexImage(images.size(), body.imageWidth, body.imageHeight, body.imageId,
                    body.startUs, body.durationUs, body));
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public float getFrameRate() {
        return frameRate;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public long getDurationUs() {
        // Guards against dividing by zero. For example, 150 frames at 25 fps give 6,000,000 µs.
        if (frameRate <= 0) {
            return 0;
        }
        return (long) (frameCount * 1000000f / frameRate);
    }

    public ArrayList<AexLayer> getLayers() {
        return layers;
    }

    public ArrayList<AexImageBody> getImageBodies() {
        return imageBodies;
    }

    public ArrayList<LSOAexImage> getImages() {
        return images;
    }

    public ArrayList<LSOAexText> getTexts() {
        return texts;
    }

    /**
     * Shows the bitmap in every image whose id matches.
     */
    public boolean replaceImageWithBitmap(String imageId, LSOBitmapAsset bitmap) {
        // Every image with this id gets the bitmap, not just the first. A null id or bitmap counts
        // as not found and is logged.
        boolean found = false;
        if (imageId != null && bitmap != null) {
            for (LSOAexImage image : images) {
                if (imageId.equals(image.imageId)) {
                    image.imageBody.setBitmap(bitmap.getBitmap());
                    found = true;
                }
            }
        }
        if (!found) {
            LSOLog.e("AexComposition replaceImageWithBitmap: no image " + imageId);
        }
        return found;
    }

    /**
     * Plays the video in every image whose id matches, from the setting's start time.
     */
    public boolean replaceImageWithVideo(String imageId, String videoPath, LSOAEVideoSetting setting) {
        // If prepare fails, it returns false before any image is touched.
        MediaSource source = new MediaSource(videoPath);
        if (imageId == null || !source.prepare()) {
            LSOLog.e("AexComposition replaceImageWithVideo error: " + imageId + " " + videoPath);
            return false;
        }
        // Unlike the bitmap path, no match returns false without a log.
        boolean found = false;
        for (LSOAexImage image : images) {
            if (imageId.equals(image.imageId)) {
                // A null setting starts the video at 0.
                image.imageBody.setVideoSource(source, setting != null ? setting.startTimeUs : 0);
                found = true;
            }
        }
        return found;
    }

    /**
     * This resets every body, text bodies included.
     */
    public void release() {
        for (AexImageBody body : imageBodies) {
            body.reset();
        }
    }

    @Override
    public String toString() {
        return "AexComposition " + width + "x" + height + " @" + frameRate + " frames:" + frameCount + " images:"
                + images.size() + " texts:" + texts.size();
    }
}
