package com.lansosdk.box;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.lansosdk.LanSongAe.AeDrawable;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Plays the segments of a photo album one after another and draws the frame for a time as RGBA
 * pixels. Frames are drawn in order; a time before the last drawn frame starts over.
 */
final class PhotoFrameProvider {

    private final List<AeVideoLayer> segments;
    private final int frameCount;

    private int segmentIndex = 0;
    private int frameIndex = 0;
    private int position = -1;
    private Bitmap bitmap = null;

    PhotoFrameProvider(List<AeVideoLayer> segments, int frameCount) {
        this.segments = segments;
        this.frameCount = frameCount;
    }

    /**
     * Goes back to the first frame of the first segment.
     */
    synchronized void start() {
        segmentIndex = 0;
        position = -1;
        if (!segments.isEmpty()) {
            frameIndex = drawable().getCutStartIndex();
        }
    }

    private AeDrawable drawable() {
        return segments.get(segmentIndex).getInfo();
    }

    /**
     * Draws the frame at ptsUs into rgba, which holds width x height x 4 bytes of the album.
     */
    synchronized boolean readFrame(byte[] rgba, long ptsUs) {
        if (segments.isEmpty() || rgba == null) {
            return false;
        }
        long intervalUs = (long) (1000000 / drawable().getFrameRate());
        int target = (int) Math.min(ptsUs / Math.max(1, intervalUs), frameCount - 1);
        if (target < position) {
            start();
        }
        while (position < target) {
            if (position >= 0) {
                if (drawable().isAtLastFrame() && segmentIndex + 1 < segments.size()) {
                    segmentIndex++;
                    frameIndex = drawable().getCutStartIndex();
                } else {
                    frameIndex++;
                }
            }
            drawable().setFrame(frameIndex);
            position++;
        }
        AeDrawable current = drawable();
        int width = current.getCompositionWidth();
        int height = current.getCompositionHeight();
        if (rgba.length < width * height * 4) {
            return false;
        }
        if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        bitmap.eraseColor(Color.TRANSPARENT);
        current.draw(new Canvas(bitmap));
        bitmap.copyPixelsToBuffer(ByteBuffer.wrap(rgba));
        return true;
    }

    synchronized void release() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }
}
