package com.lansosdk.LanSongAe;

import com.lansosdk.box.LSOLog;

import java.io.IOException;
import java.util.Map;

/**
 * An AE json animation loaded for the DrawPad runnables: its size, rate and frames, and the
 * images it lets the caller replace with a picture or a video.
 */
public class LSOAeDrawable {
    /**
     * More images than this, or one image larger than MAX_IMAGE_PIXELS, is too much to render.
     */
    private static final int MAX_IMAGE_COUNT = 30;
    /**
     * 2048 x 2048 is 4,194,304 pixels.
     */
    private static final int MAX_IMAGE_PIXELS = 2048 * 2048;

    private AeDrawable aeDrawable;

    /**
     * Loads and parses the json synchronously.
     */
    public LSOAeDrawable(String jsonPath) throws IOException {
        aeDrawable = AeDrawable.loadFromPath(jsonPath);
    }

    public AeDrawable getAeDrawable() {
        return aeDrawable;
    }

    public int getJsonWidth() {
        // After release these getters return 0, null, or 15 for the rate.
        return aeDrawable != null ? aeDrawable.getCompositionWidth() : 0;
    }

    public int getJsonHeight() {
        return aeDrawable != null ? aeDrawable.getCompositionHeight() : 0;
    }

    public float getJsonFrameRate() {
        return aeDrawable != null ? aeDrawable.getFrameRate() : 15;
    }

    public int getTotalFrame() {
        return aeDrawable != null ? aeDrawable.getFrameCount() : 0;
    }

    public long getDurationUS() {
        // Multiplied by 1000 to give microseconds: 2000 gives 2_000_000.
        return aeDrawable != null ? aeDrawable.getCutDuration() * 1000L : 0;
    }

    public Map<String, LSOAeImage> getJsonImages() {
        return aeDrawable != null ? aeDrawable.getImages() : null;
    }

    public boolean isImageOutMaxValue() {
        Map<String, LSOAeImage> images = getJsonImages();
        if (images == null) {
            return false;
        }
        // Up to 30 images pass; 31 fail.
        if (images.size() > MAX_IMAGE_COUNT) {
            LSOLog.e("LSOAeDrawable: too many images: " + images.size());
            return true;
        }
        for (LSOAeImage image : images.values()) {
            // Multiplied as long so a large width times height cannot overflow int; 2048x2048
            // passes, 2049x2048 fails.
            if ((long) image.getWidth() * image.getHeight() > MAX_IMAGE_PIXELS) {
                LSOLog.e("LSOAeDrawable: image too large: " + image);
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the image with this id by the picture at path.
     */
    public boolean updateBitmap(String imageId, String path) {
        // False after release as well as when the drawable refuses the id.
        return aeDrawable != null && aeDrawable.setImagePathById(imageId, path);
    }

    /**
     * Plays the video at path in the image with this id.
     */
    public boolean updateVideoBitmap(String imageId, String path) {
        return aeDrawable != null && aeDrawable.setVideoByName(imageId, path, null);
    }

    public void release() {
        if (aeDrawable != null) {
            aeDrawable.releaseResources();
            // Cleared so later calls return the defaults and a second release does nothing.
            aeDrawable = null;
        }
    }
}
