/*
 * Holds one parsed animation as plain state. init replaces every field at once, and the getters
 * derive width, height and duration from the stored bounds and frame range. Until init runs, the
 * fields keep their empty defaults: sizes are 0, the layer list is empty and every lookup returns
 * null. Layers are found by id through layerMap, and precomposition layer lists by reference id.
 */
package com.lansosdk.LanSongAe;

import android.graphics.Rect;

import com.lansosdk.LanSongAe.layer.image.Layer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A parsed animation: its size, frame range and rate, top-level layers, precompositions, images
 * and font characters. Filled once by the parser through init.
 */
public class AeComposition {
    private Rect bounds = new Rect();
    private float startFrame;
    private float endFrame;
    private float frameRate;
    /**
     * Collections.emptyList cannot be added to; init replaces it with the parser's list.
     */
    private List<Layer> layers = Collections.emptyList();
    private Map<Long, Layer> layerMap = new HashMap<>();
    private Map<String, List<Layer>> precomps = new HashMap<>();
    private Map<String, LSOAeImage> images = new HashMap<>();
    private Map<Integer, Object> characters = new HashMap<>();

    /**
     * Each argument is stored by reference with no copy or null check, so the caller's lists and
     * maps become this composition's state.
     */
    public void init(Rect bounds, float startFrame, float endFrame, float frameRate, List<Layer> layers,
                     Map<Long, Layer> layerMap, Map<String, List<Layer>> precomps,
                     Map<String, LSOAeImage> images, Map<Integer, Object> characters) {
        this.bounds = bounds;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
        this.frameRate = frameRate;
        this.layers = layers;
        this.layerMap = layerMap;
        this.precomps = precomps;
        this.images = images;
        this.characters = characters;
    }

    public Rect getBounds() {
        return bounds;
    }

    public int getWidth() {
        return bounds.width();
    }

    public int getHeight() {
        return bounds.height();
    }

    public float getStartFrame() {
        return startFrame;
    }

    public float getEndFrame() {
        return endFrame;
    }

    public float getFrameRate() {
        return frameRate;
    }

    /**
     * A count of frames, not time: start 10 and end 100 give 90.
     */
    public float getDurationFrames() {
        return endFrame - startFrame;
    }

    /**
     * In milliseconds: 90 frames at 30 fps give 3000.
     */
    public long getDuration() {
        // Guards the division below, so a missing or bad rate yields a duration of 0.
        if (frameRate <= 0) {
            return 0;
        }
        // The cast truncates: 50 frames at 30 fps is 1666.67 ms, returned as 1666.
        return (long) (getDurationFrames() / frameRate * 1000);
    }

    public List<Layer> getLayers() {
        return layers;
    }

    public Layer layerForId(long id) {
        // Returns null for an id that is not in the map.
        return layerMap.get(id);
    }

    public Map<String, List<Layer>> getPrecomps() {
        return precomps;
    }

    public List<List<Layer>> getPrecompLayers() {
        // Builds a new list in the map's iteration order, so adding to it leaves precomps
        // unchanged; the inner lists are shared.
        return new ArrayList<List<Layer>>(precomps.values());
    }

    public Map<String, LSOAeImage> getImages() {
        return images;
    }

    public Map<Integer, Object> getCharacters() {
        return characters;
    }

    @Override
    public String toString() {
        return "AeComposition " + getWidth() + "x" + getHeight() + " frames " + startFrame + "-" + endFrame
                + " @" + frameRate + " layers:" + layers.size();
    }
}
