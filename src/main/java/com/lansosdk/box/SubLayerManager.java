package com.lansosdk.box;

import java.util.ArrayList;

/**
 * Owns the SubLayers of one layer. Each frame the host layer hands in its texture, and every
 * sub layer draws it with its own position, scale and filter on top of the host.
 * addSubLayer() and removeSubLayer() only queue work; processQueues() applies it on the render
 * thread (updateTexture calls it).
 */
final class SubLayerManager {
    private final int padWidth;
    private final int padHeight;
    private final int maxSubLayers;

    private final ArrayList<SubLayer> pendingAdds = new ArrayList<SubLayer>();
    private final ArrayList<SubLayer> pendingRemoves = new ArrayList<SubLayer>();
    /** Changed only on the render thread, under the queue locks. */
    private final ArrayList<SubLayer> subLayers = new ArrayList<SubLayer>();
    /**
     * Counts queued and live sub layers, so maxSubLayers includes adds not yet applied; volatile
     * so getSubLayerSize can read it on any thread.
     */
    private volatile int count = 0;

    private int layerWidth;
    private int layerHeight;

    SubLayerManager(int padWidth, int padHeight, int maxSubLayers) {
        this.padWidth = padWidth;
        this.padHeight = padHeight;
        this.maxSubLayers = maxSubLayers;
    }

    /**
     * Size of the host layer; new sub layers start at this size.
     */
    void setSize(int width, int height) {
        layerWidth = width;
        layerHeight = height;
    }

    SubLayer addSubLayer() {
        return addSubLayerUseMainFilter(false);
    }

    /**
     * @param useMainFilter true: the sub layer shows the host's filtered output; false: the host's
     *                      input texture.
     * @return null when maxSubLayers are already added. Waits up to 1 s for the render thread to
     * prepare the sub layer.
     */
    SubLayer addSubLayerUseMainFilter(boolean useMainFilter) {
        SubLayer layer;
        // The check and the queueing share one lock, so two callers cannot both pass the limit.
        synchronized (pendingAdds) {
            if (count >= maxSubLayers) {
                LSOLog.e("addSubLayer error. at most " + maxSubLayers + " sub layers.");
                return null;
            }
            layer = new SubLayer(padWidth, padHeight, useMainFilter);
            pendingAdds.add(layer);
            count++;
        }
        // Waited on outside the lock, since processQueues needs pendingAdds to prepare this layer.
        layer.isReady();
        return layer;
    }

    void removeSubLayer(SubLayer layer) {
        if (layer == null) {
            return;
        }
        synchronized (pendingAdds) {
            // A layer still queued was never attached, so it is dropped without deactivate or
            // release.
            if (pendingAdds.remove(layer)) {
                count--;
                return;
            }
        }
        // Deactivated on the calling thread; its release follows later on the render thread.
        layer.deactivate();
        synchronized (pendingRemoves) {
            pendingRemoves.add(layer);
        }
    }

    void removeAllSubLayer() {
        synchronized (pendingAdds) {
            // Live layers are counted down later, when processQueues releases them.
            count -= pendingAdds.size();
            pendingAdds.clear();
            // The only place holding both locks, always pendingAdds first; processQueues changes
            // subLayers only under one of them.
            synchronized (pendingRemoves) {
                for (SubLayer layer : subLayers) {
                    layer.deactivate();
                    // A layer already queued for removal is not queued twice.
                    if (!pendingRemoves.contains(layer)) {
                        pendingRemoves.add(layer);
                    }
                }
            }
        }
    }

    int getSubLayerSize() {
        return count;
    }

    /**
     * Releases the removed sub layers and prepares the added ones. Render thread only.
     */
    void processQueues() {
        synchronized (pendingRemoves) {
            for (SubLayer layer : pendingRemoves) {
                // Only live layers are released and counted down, so a double removal counts once.
                if (subLayers.remove(layer)) {
                    layer.release();
                    count--;
                }
            }
            pendingRemoves.clear();
        }
        synchronized (pendingAdds) {
            for (SubLayer layer : pendingAdds) {
                layer.attachTexture(new VertexBuffer(GlConstants.MATRIX_BOX));
                // The host size is taken when the add is applied, not when addSubLayer was called.
                layer.setSize(layerWidth, layerHeight);
                subLayers.add(layer);
            }
            pendingAdds.clear();
        }
    }

    /**
     * Gives every sub layer this frame's texture and lets it draw into its own target.
     *
     * @param inputTexture the host's input texture
     * @param mainTexture  the host's output texture, after its filter
     */
    void updateTexture(int inputTexture, int mainTexture) {
        // Queued changes apply at the start of each frame, before any sub layer is updated.
        processQueues();
        for (SubLayer layer : subLayers) {
            layer.setPendingTexture(layer.releaseFilterChain() ? mainTexture : inputTexture);
            layer.applyAnimations();
        }
    }

    /**
     * Draws the sub layers onto the pad, above the host.
     */
    void drawSubLayers() {
        // Later sub layers are drawn over earlier ones.
        for (SubLayer layer : subLayers) {
            layer.drawContent();
        }
    }

    /**
     * The host draws nothing this frame, so neither do its sub layers.
     */
    void drawBlank() {
    }

    void updateFilters() {
        for (SubLayer layer : subLayers) {
            layer.updateFilters();
        }
    }

    void enableTransform() {
        for (SubLayer layer : subLayers) {
            layer.enableTransform();
        }
    }

    void disableTransform() {
        for (SubLayer layer : subLayers) {
            layer.disableTransform();
        }
    }

    /**
     * Mirroring of the front camera: the sub layers are drawn unflipped.
     */
    void flushLayers() {
        for (SubLayer layer : subLayers) {
            layer.getTransform().setMirror(false, false);
        }
    }

    /**
     * Back to the renderers' own flip flags.
     */
    void releaseRenderers() {
        for (SubLayer layer : subLayers) {
            layer.getTransform().reset();
        }
    }

    /**
     * Sub layers have no time of their own: they show the host's frames, so pause, resume and
     * reset leave them as they are.
     */
    void pause() {
    }

    void resume() {
    }

    void reset() {
    }

    /**
     * Render thread only; the manager is not used afterwards.
     */
    void release() {
        // Layers queued for removal are still in subLayers, so the loop below releases them;
        // queued adds were never attached.
        synchronized (pendingAdds) {
            pendingAdds.clear();
        }
        synchronized (pendingRemoves) {
            pendingRemoves.clear();
        }
        for (SubLayer layer : subLayers) {
            layer.release();
        }
        subLayers.clear();
        count = 0;
    }
}
