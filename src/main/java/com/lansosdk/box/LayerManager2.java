/*
 * Keeps a list of active layers plus queues of layers waiting to be added or removed, so callers
 * on other threads can queue changes while the render loop applies them at one point. applyChanges
 * is that point: it first honours a full release request, then releases queued removals, then
 * initializes and activates queued additions, and reports whether anything changed. The per-frame
 * methods loop over active layers under the manager's own monitor, and drawLayers and updateLayers
 * touch only layers whose isActive returns true. releaseLayers tears down both queued and active
 * layers.
 */
package com.lansosdk.box;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 图层管理器, 用于同时管理1个或以上图层;<br>
 */
public final class LayerManager2 {

    /**
     * Guarded by the manager's monitor; only applyChanges adds to it, and its contains check keeps
     * each layer in it once.
     */
    private ArrayList<LSOVLogLayer> activeLayers = new ArrayList<LSOVLogLayer>();
    /**
     * Layers queued by queueAdd, initialized and moved to activeLayers on the next applyChanges.
     */
    private ArrayList<LSOVLogLayer> pendingAdd = new ArrayList<LSOVLogLayer>();
    /**
     * Holds only layers that were active when queued; applyChanges releases them and empties the
     * list.
     */
    private ArrayList<LSOVLogLayer> pendingRemove = new ArrayList<LSOVLogLayer>();

    /**
     * When set, the next applyChanges releases every active layer, drops pending removals and
     * clears the flag.
     */
    private AtomicBoolean releaseRequested = new AtomicBoolean(false);

    /**
     * 更新时间.
     */
    public final void updateTime(long timeUs) {
        synchronized (this) {
            for (LSOVLogLayer layer : activeLayers) {
                layer.isVisibleAt(timeUs);
            }
        }
    }

    public final void setLayersPaused(boolean paused) {
        synchronized (this) {
            for (LSOVLogLayer layer : activeLayers) {
                if (paused) {
                    layer.onInitialize();
                } else {
                    layer.onStart();
                }
            }
        }
    }

    public final void seekLayers(long timeUs) {
        synchronized (this) {
            for (LSOVLogLayer layer : activeLayers) {
                layer.setCompEndTime(timeUs);
            }
        }
    }

    /**
     * 绘制本图层帧
     */
    public final void drawLayers() {
        synchronized (this) {
            for (LSOVLogLayer layer : activeLayers) {
                // For ImageLayer, isActive caches the frame parameters that renderFrame reads, so
                // the check has to come before rendering.
                if (layer.isActive()) {
                    layer.renderFrame();
                }
            }
        }
    }

    /**
     * 输出本图层帧
     */
    public final void updateLayers() {
        synchronized (this) {
            for (LSOVLogLayer layer : activeLayers) {
                if (layer.isActive()) {
                    layer.drawToViewport();
                }
            }
        }
    }

    public final boolean applyChanges() {
        boolean haveChanged = false;

        // The manager monitor is taken only in short sections inside this lock, so
        // layer.initialize runs without it and queueAdd or queueRemove can proceed meanwhile.
        synchronized (activeLayers) {
            // Check if a layer release requested (with reset)
            if (releaseRequested.get()) {
                synchronized (this) {
                    // Release in reverse order
                    for (int i = activeLayers.size() - 1; i >= 0; --i) {
                        final LSOVLogLayer layer = activeLayers.get(i);
                        layer.releaseResources();
                        activeLayers.remove(i);
                    }
                    activeLayers.clear();
                }

                // Queued removals are discarded because they were queued only while active, and
                // every active layer has just been released.
                pendingRemove.clear();
                releaseRequested.set(false);
                haveChanged = true;
            }

            // Check if a layer removal requested
            synchronized (this) {
            if (pendingRemove.size() > 0) {
                // Release in reverse order
                for (int i = pendingRemove.size() - 1; i >= 0; --i) {
                    final LSOVLogLayer layer = pendingRemove.get(i);

                    // First remove from active list
                    if (activeLayers.contains(layer))
                        activeLayers.remove(layer);

                    layer.releaseResources();
                    pendingRemove.remove(i);
                    haveChanged = true;
                }

                pendingRemove.clear();
            }
            }

            // Now, check if we want to add a layer
            final ArrayList<LSOVLogLayer> toAdd;
            synchronized (this) {
                // Copies and clears the queue under the lock, so layers queued during
                // initialization wait for the next call.
                toAdd = new ArrayList<LSOVLogLayer>(pendingAdd);
                pendingAdd.clear();
            }
            if (toAdd.size() > 0) {
                for (int i = 0; i < toAdd.size(); ++i) {
                    final LSOVLogLayer layer = toAdd.get(i);
                    // Do custom layer initialization
                    layer.initialize();
                    synchronized (this) {
                        // A layer queued twice is listed once, although initialize runs for each
                        // queued entry.
                        if (!activeLayers.contains(layer))
                            activeLayers.add(layer);
                        haveChanged = true;
                    }
                }
            }
        }

        return haveChanged;
    }

    protected final void resizeLayers(int width, int height) {
        synchronized (this) {
            for (LSOVLogLayer layer : activeLayers) {
                layer.drawFrame(false);
                layer.setOutputSize(width, height);
            }
        }
    }

    protected final boolean releaseLayers() {
        boolean haveLayers = false;
        synchronized (this) {
            // True if any layer was queued for addition or active before this release.
            haveLayers = pendingAdd.size() > 0 || activeLayers.size() > 0;

            // Release queued layers
            if (pendingAdd.size() > 0) {
                for (int i = pendingAdd.size() - 1; i >= 0; --i) {
                    final LSOVLogLayer layer = pendingAdd.get(i);
                    layer.releaseResources();
                    pendingAdd.remove(i);
                }
                pendingAdd.clear();
            }

            // Release active layers
            if (activeLayers.size() > 0) {
                for (int i = activeLayers.size() - 1; i >= 0; --i) {
                    final LSOVLogLayer layer = activeLayers.get(i);
                    layer.releaseResources();
                    activeLayers.remove(i);
                }
                activeLayers.clear();
            }
        }

        return haveLayers;
    }

    /**
     * 添加1个图层
     */
    public final void queueAdd(LSOVLogLayer layer) {
        synchronized (this) {
            pendingAdd.add(layer);
        }
    }

    /**
     * 删除1个图层
     */
    public final void queueRemove(LSOVLogLayer layer) {
        if (layer == null)
            return;

        synchronized (this) {
            // Only queue if the layer is active
            if (activeLayers.contains(layer))
                pendingRemove.add(layer);
        }
    }
}
