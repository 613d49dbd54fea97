package com.lansosdk.box;

import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera.Area;

import java.util.ArrayList;
import java.util.List;

/**
 * Calculates which areas on the preview correspond to the touches
 * on the screen.
 */
public final class FocusAreaCalculator {

    private final Rect previewRect = new Rect(0, 0, 0, 0);

    // Maps display rectangles to preview rectangles; used with computeArea().
    private FocusAreaMapper areaMapper;

    // Rectangles used with Camera.setFocusAreas and Camera.setMeteringAreas.
    private List<Area> focusAreas;
    private List<Area> meteringAreas;

    private int previewWidth;
    private int previewHeight;
    private boolean mirror;
    private int displayOrientation;

    /**
     * Creates a new focus area calculator for the given preview dimensions.
     */
    public FocusAreaCalculator(int previewWidth, int previewHeight, boolean mirror, int displayOrientation) {
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
        this.mirror = mirror;
        this.displayOrientation = displayOrientation;

        // Bounds are the raw preview size, with no orientation applied; the mapper below handles
        // orientation and mirroring.
        Rect rect = toRect(new RectF(0, 0, this.previewWidth, this.previewHeight));

        if (!previewRect.equals(rect)) {
            previewRect.set(rect);
        }

        // With zero width or height no mapper is created, and computeArea would then fail on a
        // null areaMapper.
        if (previewRect.width() > 0 && previewRect.height() > 0) {
            areaMapper = new FocusAreaMapper(mirror, displayOrientation,
                    new RectF(previewRect.left, previewRect.top,
                            previewRect.right, previewRect.bottom));
        }
    }

    /**
     * Get focus areas.
     */
    public final List<Area> getFocusAreas(int x, int y) {
        // A single Area of weight 1 is made once and reused; each call replaces its rect and
        // returns the same list.
        if (focusAreas == null) {
            focusAreas = new ArrayList<Area>();
            focusAreas.add(new Area(new Rect(), 1));
        }
        // The focus square side is 20% of the shorter preview side; 1280x720 gives 144.
        Rect rect = computeArea(x, y, (int) (Math.min(previewRect.width(), previewRect.height()) * 0.2f));
        focusAreas.get(0).rect = rect;
        return focusAreas;
    }

    /**
     * Get metering areas.
     */
    public final List<Area> getMeteringAreas(int x, int y) {
        if (meteringAreas == null) {
            meteringAreas = new ArrayList<Area>();
            meteringAreas.add(new Area(new Rect(), 1));
        }
        // Metering uses 30% of the shorter side; 1280x720 gives 216.
        Rect rect = computeArea(x, y, (int) (Math.min(previewRect.width(), previewRect.height()) * 0.3f));
        meteringAreas.get(0).rect = rect;
        return meteringAreas;
    }

    /**
     * Computes the focus and metering areas, which must be in the same
     * coordinates that are passed into setFocusAreas or setMeteringAreas.
     */
    private Rect computeArea(int x, int y, int areaSize) {
        // Centres the square on the touch, shifted so it stays inside the preview; x = 10 with
        // size 144 gives left 0.
        int left = clamp(x - areaSize / 2, previewRect.left, previewRect.right - areaSize);
        int top = clamp(y - areaSize / 2, previewRect.top, previewRect.bottom - areaSize);
        // Map the display rectangle to the camera area coordinates.
        RectF displayRect = new RectF(left, top, left + areaSize, top + areaSize);
        RectF cameraRect = areaMapper.mapRect(displayRect);
        return toRect(cameraRect);
    }

    // Compares a number to the closed interval [min, max].  If the number is
    // not in the interval, returns the nearest endpoint of the interval.
    private static int clamp(int value, int min, int max) {
        if (value > max) {
            return max;
        }
        if (value < min) {
            return min;
        }
        return value;
    }

    // Utility methods to convert between instances of Rect and RectF.

    private static void roundToRect(RectF rect, Rect roundedRect) {
        roundedRect.left = Math.round(rect.left);
        roundedRect.top = Math.round(rect.top);
        roundedRect.right = Math.round(rect.right);
        roundedRect.bottom = Math.round(rect.bottom);
    }

    private static Rect toRect(RectF rect) {
        Rect roundedRect = new Rect();
        roundToRect(rect, roundedRect);
        return roundedRect;
    }
}
