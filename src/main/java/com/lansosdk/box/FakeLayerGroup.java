/*
 * Manages the layers drawn by one channel in two stages. Callers on any thread queue adds,
 * removals and a clear, and the render thread applies them in addPendingLayers. Per frame, update,
 * render and drawOnTarget walk only the visible live layers. Every method holds the group's
 * monitor, so the queues and the live list are never changed while being walked. Each layer is
 * released when it leaves the live list or the add queue.
 */
package com.lansosdk.box;

import java.util.ArrayList;

/**
 * The LSOFakeLayer list of one LSOChannelRender channel (or its overlays). Adds, removals and
 * clears are queued from any thread and applied on the render thread in addPendingLayers, where
 * new layers are initialised and removed ones released.
 */
final class FakeLayerGroup {

    private final ArrayList<LSOFakeLayer> layers = new ArrayList<LSOFakeLayer>();
    private final ArrayList<LSOFakeLayer> pendingAdds = new ArrayList<LSOFakeLayer>();
    private final ArrayList<LSOFakeLayer> pendingRemovals = new ArrayList<LSOFakeLayer>();
    private boolean clearRequested = false;
    /**
     * Set by every add, removal or clear request, then reported and reset by addPendingLayers.
     */
    private boolean changed = false;

    /**
     * A layer queued for removal and added again stays where it is. A null layer (no surface
     * layer made) adds nothing but still counts as a change, so the caller's pending flag clears.
     */
    synchronized void addLayer(LSOFakeLayer layer) {
        changed = true;
        // Removing from pendingRemovals both cancels a queued removal and settles the outcome: if
        // something was removed, the layer is still live and is not queued again. The contains
        // check stops a duplicate queued add.
        if (layer != null && !pendingRemovals.remove(layer) && !pendingAdds.contains(layer)) {
            pendingAdds.add(layer);
        }
    }

    synchronized void removeLayer(LSOFakeLayer layer) {
        if (layer == null) {
            return;
        }
        // A layer still waiting to be added never reached the live list, so it is released at once
        // instead of being queued. A layer that is neither live nor queued is ignored, though
        // changed is still set.
        if (pendingAdds.remove(layer)) {
            layer.release();
        } else if (layers.contains(layer) && !pendingRemovals.contains(layer)) {
            pendingRemovals.add(layer);
        }
        changed = true;
    }

    synchronized void removeAll() {
        // Queued adds are released now, while live layers are left for the render thread to
        // release when it handles the clear.
        for (LSOFakeLayer layer : pendingAdds) {
            layer.release();
        }
        pendingAdds.clear();
        clearRequested = true;
        changed = true;
    }

    /**
     * Render thread: applies the clear, the removals and the adds, in that order. True if the
     * list changed since the last call.
     */
    synchronized boolean addPendingLayers() {
        if (clearRequested) {
            for (LSOFakeLayer layer : layers) {
                layer.release();
            }
            layers.clear();
            // Removals queued before the clear refer to layers that were just released, so they
            // are dropped to avoid releasing them twice.
            pendingRemovals.clear();
            clearRequested = false;
        }
        // Because adds run last, a layer added after a clear request survives that clear.
        for (LSOFakeLayer layer : pendingRemovals) {
            layers.remove(layer);
            layer.release();
        }
        pendingRemovals.clear();
        for (LSOFakeLayer layer : pendingAdds) {
            // prepareFrame runs here on the render thread, before the layer first joins the live
            // list.
            layer.prepareFrame();
            layers.add(layer);
        }
        pendingAdds.clear();

        boolean ret = changed;
        changed = false;
        return ret;
    }

    synchronized void deselectAll() {
        for (LSOFakeLayer layer : layers) {
            layer.setSelected(false);
        }
    }

    synchronized void setSelectedColor(int color) {
        for (LSOFakeLayer layer : layers) {
            layer.setSelectedColor(color);
        }
    }

    /**
     * The last added layer is drawn on top, so it is hit first. Edges count as inside; hidden or
     * touch-disabled layers are skipped.
     */
    synchronized LSOFakeLayer findLayerAt(float x, float y) {
        for (int i = layers.size() - 1; i >= 0; i--) {
            LSOFakeLayer layer = layers.get(i);
            LSORect rc = layer.getCurrentRectInView();
            // A point at x = rc.x + rc.width still hits, so two touching layers share their edge
            // and the later one wins.
            if (x >= rc.x && x <= rc.x + rc.width && y >= rc.y && y <= rc.y + rc.height
                    && layer.isVisible() && layer.getTouchEnable()) {
                return layer;
            }
        }
        return null;
    }

    /**
     * Render thread: each shown layer takes its new source frame.
     */
    synchronized void update() {
        for (LSOFakeLayer layer : layers) {
            if (layer.isVisible()) {
                layer.updateFrame();
            }
        }
    }

    /**
     * Render thread: filters and transform of each shown layer, into its composition-sized texture.
     */
    synchronized void render() {
        for (LSOFakeLayer layer : layers) {
            if (layer.isVisible()) {
                layer.updateTransform();
            }
        }
    }

    /**
     * Draws each shown layer into the bound target (the screen or a buffer), blending over what
     * is there.
     */
    synchronized void drawOnTarget() {
        for (LSOFakeLayer layer : layers) {
            if (layer.isVisible()) {
                layer.startPipeline();
                layer.updateFilterChain();
                layer.stopPipeline();
            }
        }
    }

    /**
     * Render thread, at the end: releases every layer, shown or queued.
     */
    synchronized void release() {
        for (LSOFakeLayer layer : layers) {
            layer.release();
        }
        for (LSOFakeLayer layer : pendingAdds) {
            layer.release();
        }
        layers.clear();
        pendingAdds.clear();
        pendingRemovals.clear();
    }
}
