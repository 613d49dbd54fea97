package com.lansosdk.box;

import java.util.ArrayList;

/**
 * The layers of one group of a render (the concatenated ones, or the overlays), in draw order.
 * Other threads post adds and removes; the render thread applies them with handlePendingAdd()
 * and handlePendingRemove().
 */
final class LayerQueue {
    private final ArrayList<Layer> layers = new ArrayList<Layer>();
    private final ArrayList<Layer> pendingAdds = new ArrayList<Layer>();
    private final ArrayList<Layer> pendingRemoves = new ArrayList<Layer>();
    private boolean paused = false;
    private boolean seeking = false;

    /**
     * Render thread only; the layer must be prepared already.
     */
    void addLayer(Layer layer) {
        synchronized (layers) {
            // A layer posted twice is prepared twice but added only once.
            if (!layers.contains(layer)) {
                layers.add(layer);
            }
        }
    }

    /**
     * From any thread: the layer is prepared and added by the next handlePendingAdd().
     */
    void postLayer(Layer layer) {
        synchronized (pendingAdds) {
            pendingAdds.add(layer);
        }
    }

    /**
     * From any thread: the layer is released and dropped by the next handlePendingRemove().
     */
    void removeLayer(Layer layer) {
        synchronized (pendingRemoves) {
            pendingRemoves.add(layer);
        }
    }

    /**
     * The locks are taken in the same order as in handlePendingRemove, pendingRemoves then layers,
     * so the two can't deadlock. Layers still waiting in pendingAdds are not affected.
     */
    void removeAllLayers() {
        synchronized (pendingRemoves) {
            synchronized (layers) {
                pendingRemoves.addAll(layers);
            }
        }
    }

    void handlePendingAdd() {
        synchronized (pendingAdds) {
            // Each layer is prepared before it joins the list, so the render thread never draws an
            // unprepared layer. Posting threads block while pendingAdds is held during prepare().
            for (Layer layer : pendingAdds) {
                layer.prepare();
                addLayer(layer);
            }
            pendingAdds.clear();
        }
    }

    void handlePendingRemove() {
        synchronized (pendingRemoves) {
            for (Layer layer : pendingRemoves) {
                boolean removed;
                synchronized (layers) {
                    removed = layers.remove(layer);
                }
                // Only layers that were really in the list are released, so a second remove, or a
                // remove of a layer never added, releases nothing.
                if (removed) {
                    layer.release();
                }
            }
            pendingRemoves.clear();
        }
    }

    void updateLayers() {
        // No lock is taken here: the list changes only in addLayer, handlePendingRemove and
        // releaseAll, which all run on the render thread.
        for (Layer layer : layers) {
            layer.updateFilters();
        }
    }

    void setTimeUs(long timeUs) {
        for (Layer layer : layers) {
            layer.setCurrentTimeUs(timeUs);
        }
    }

    /**
     * Lets every layer take its next frame ahead of drawing (video layers decode here).
     */
    void runDecoders() {
        for (Layer layer : layers) {
            layer.canDraw();
        }
    }

    /**
     * Draws every layer's content for timeUs into its own target; call after setTimeUs.
     */
    void drawFrame(long timeUs) {
        for (Layer layer : layers) {
            layer.applyAnimations();
            layer.setCurrentTimeUs(timeUs);
        }
    }

    /**
     * Draws the layers onto the pad, in order.
     */
    void finishFrame() {
        for (Layer layer : layers) {
            layer.drawContent();
        }
    }

    /**
     * While paused or seeking the layers hold their own playback (a video's sound).
     */
    void setPaused(boolean paused) {
        this.paused = paused;
        applyHold();
    }

    void setSeeking(boolean seeking) {
        this.seeking = seeking;
        applyHold();
    }

    private void applyHold() {
        synchronized (layers) {
            for (Layer layer : layers) {
                // Either flag holds the layers; both must be off before they resume.
                if (paused || seeking) {
                    layer.pauseLayer();
                } else {
                    layer.resumeLayer();
                }
            }
        }
    }

    /**
     * The timeline starts again from 0.
     */
    void resetToStart() {
        synchronized (layers) {
            for (Layer layer : layers) {
                layer.resetLayer();
            }
        }
    }

    /**
     * Returns the live list, not a copy; change it only on the render thread.
     */
    ArrayList<Layer> getLayers() {
        return layers;
    }

    /**
     * Render thread only; releases the added layers and drops the posted ones.
     */
    void releaseAll() {
        // Posted layers that were never applied are dropped without prepare() or release().
        synchronized (pendingAdds) {
            pendingAdds.clear();
        }
        synchronized (pendingRemoves) {
            pendingRemoves.clear();
        }
        synchronized (layers) {
            for (Layer layer : layers) {
                layer.release();
            }
            layers.clear();
        }
    }
}
