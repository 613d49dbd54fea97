/*
 * Changes are only queued from outside, through addPendingLayer, removeLayer, setPendingMove,
 * requestClear and requestClearIfNotConcat. renderLayers and renderLayersSafe then apply them in a
 * fixed order: clear, removals, adds, onPrepare(eglCore) on every layer, and finally the move.
 * Concat mode keeps at least one layer, reverses the refresh order and ignores
 * requestClearIfNotConcat. computeTotalDuration places the layers end to end with each transition
 * as an overlap, and the thumbnail and next-duration helpers use the same neighbour relation. The
 * remaining methods push one time or setting to every layer.
 */
package com.lansosdk.box;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds a layer list plus pending adds, removals, a move and a clear, which the render thread
 * applies in renderLayers; most methods, including the render and move paths, lock on this
 * object.
 */
public final class LayerGroup
{
    /**
     * List order is the order used for timeline placement, hit testing and refreshing.
     * updateLayerIndices copies each position into the layer's layerIndex.
     */
    private ArrayList<LSOLayer> layers = new ArrayList<>();
    /**
     * When true, removeLayer refuses to remove the only remaining layer, processLayers walks the
     * list backwards and requestClearIfNotConcat does nothing.
     */
    private boolean concatMode = false;
    /**
     * Applied on the next render pass. renderLayers first releases all current layers and replaces
     * them with these, while renderLayersSafe appends these after the current ones.
     */
    private ArrayList<LSOLayer> pendingAdds = new ArrayList<>();
    /**
     * Each queued layer is removed from the list and has releaseResources called on the next
     * render pass.
     */
    private ArrayList<LSOLayer> pendingRemovals = new ArrayList<>();
    /**
     * Only one move can be pending at a time, so a later setPendingMove overwrites an earlier one.
     * After the move is applied, the layer becomes null and the index -1.
     */
    private LSOLayer pendingMoveLayer;
    private int pendingIndex;
    /**
     * Set by requestClear and requestClearIfNotConcat. It is reset only after a render pass has
     * cleared the list.
     */
    private AtomicBoolean clearRequested = new AtomicBoolean(false);

    public LayerGroup(boolean isConcat)
    {
        this.concatMode = isConcat;
    }

    public final void updateLayersTime(long timeUs)
    {
        synchronized (this)
        {
            for (LSOLayer layer : this.layers)
            {
                layer.onTimeChanged(timeUs);
            }
        }
    }

    public final void updateLayersCompTime(long compTimeUs)
    {
        synchronized (this)
        {
            for (LSOLayer layer : this.layers)
            {
                layer.setLastRenderTimeUs(compTimeUs);
            }
        }
    }

    /**
     * Returns the first hit, testing from the last element to the first. A layer's own
     * getLayerAtPosition result comes first, because it may be some other object. Failing that,
     * the layer counts as a hit if the point lies in its current view rectangle and the layer is
     * displayed and touch-enabled. Returns null when nothing matches.
     */
    public final LSOLayer findLayerAt(float x, float y)
    {
        synchronized (this)
        {
            LSOLayer hitLayer = null;
            for (int i = this.layers.size() - 1; i >= 0; i--)
            {
                LSOLayer layer = this.layers.get(i);
                hitLayer = layer.getLayerAtPosition(x, y);
                if (hitLayer != null)
                {
                    break;
                }
                else
                {
                    // 点是否落在图层当前的显示区域内
                    LSORect rect = layer.getCurrentRectInView();
                    // Both edges are inclusive. A rectangle with x 100 and width 50 accepts any x
                    // from 100 to 150.
                    if (x >= rect.x && x <= rect.x + rect.width
                            && y >= rect.y && y <= rect.y + rect.height
                            && layer.checkDisplayState() && layer.getTouchEnable())
                    {
                        hitLayer = layer;
                        break;
                    }
                }
            }
            return hitLayer;
        }
    }

    /**
     * Gives the pad one audio segment per layer, built from the layer's source path, original
     * duration and start time on the composition. When the pad returns a segment, the layer's cut
     * range, volume and needsRefresh looping flag are applied to it.
     */
    public final void applyClipSettings(AudioMixEncodePad pad)
    {
        synchronized (this)
        {
            for (LSOLayer layer : this.layers)
            {
                AudioFileLayer audioLayer = pad.addSegment(layer.getSourcePathInternal(), layer.getOriginalDurationUs(), layer.getStartTimeOfComp());
                if (audioLayer != null)
                {
                    audioLayer.setRange(layer.getCutStartTimeUs(), layer.getCutEndTimeUs());
                    audioLayer.setVolume(layer.getAudioVolume());
                    audioLayer.setLooping(layer.needsRefresh());
                }
            }
        }
    }

    public final void deselectAll()
    {
        synchronized (this)
        {
            for (LSOLayer layer : this.layers)
            {
                layer.setSelected(false);
            }
        }
    }

    public final void setTouchEnable(boolean enable)
    {
        synchronized (this)
        {
            for (LSOLayer layer : this.layers)
            {
                layer.setTouchEnable(enable);
            }
        }
    }

    public final void setSelectedColor(int color)
    {
        synchronized (this)
        {
            for (LSOLayer layer : this.layers)
            {
                layer.setSelectedColor(color);
            }
        }
    }

    public final void setPendingMove(LSOLayer layer, int newIndex)
    {
        // Locks on this, like the render paths that apply the move.
        synchronized (this)
        {
            // Out-of-range requests are dropped silently. With three layers, only indices 0 to 2
            // are accepted.
            if (layer != null && newIndex >= 0 && this.layers.size() > newIndex)
            {
                this.pendingMoveLayer = layer;
                this.pendingIndex = newIndex;
            }
        }
    }

    public final void setLayersPaused(boolean paused)
    {
        synchronized (this)
        {
            for (LSOLayer layer : this.layers)
            {
                // Pausing calls onAttach on every layer and resuming calls onDetach. For
                // BufferLayer, that suspends or allows its audio.
                if (paused)
                {
                    layer.onAttach();
                }
                else
                {
                    layer.onDetach();
                }
            }
        }
    }

    public final void prepareLayers()
    {
        // Calls the no-argument onPrepare. The render passes instead call onPrepare(eglCore) on
        // every pass.
        for (LSOLayer layer : this.layers)
        {
            layer.onPrepare();
        }
    }

    public final void seekLayers(long timeUs)
    {
        synchronized (this)
        {
            for (LSOLayer layer : this.layers)
            {
                // The same time value goes to every layer's setSourceEndTimeUs.
                layer.setSourceEndTimeUs(timeUs);
            }
        }
    }

    public final void resetLayers()
    {
        synchronized (this)
        {
            for (LSOLayer layer : this.layers)
            {
                if (layer.checkDisplayState())
                {
                    // For displayed layers only, refreshTexture runs between stopTouchMove and
                    // endTouchMove.
                    layer.stopTouchMove();
                    layer.refreshTexture();
                    layer.endTouchMove();
                }
            }
        }
    }

    public final void refreshLayers()
    {
        synchronized (this)
        {
            for (LSOLayer layer : this.layers)
            {
                if (layer.checkDisplayState())
                {
                    layer.applyTransform();
                }
            }
        }
    }

    public final List<LSOLayer> getLayers()
    {
        // This is the live list itself, so it keeps changing as render passes apply queued work.
        // copyLayers returns a snapshot instead.
        return this.layers;
    }

    public final void processLayers()
    {
        synchronized (this)
        {
            // In concat mode, displayed layers are refreshed from last to first. Otherwise they
            // are refreshed from first to last.
            if (this.concatMode)
            {
                for (int i = this.layers.size() - 1; i >= 0; i--)
                {
                    LSOLayer layer = this.layers.get(i);
                    if (layer.checkDisplayState())
                    {
                        layer.refreshTexture();
                    }
                }
            }
            else
            {
                for (LSOLayer layer : this.layers)
                {
                    if (layer.checkDisplayState())
                    {
                        layer.refreshTexture();
                    }
                }
            }
        }
    }

    public final void updateLayerIndices()
    {
        synchronized (this)
        {
            for (int i = 0; i < this.layers.size(); i++)
            {
                this.layers.get(i).layerIndex = i;
            }
        }
    }

    /**
     * Each layer's thumbnail duration is its display duration minus the previous layer's
     * transition, and the first layer keeps its full duration. For example, displays of 5 s and 4
     * s with a 1 s transition on the first give thumbnails of 5 s and 3 s.
     */
    public final void updateDisplayTimes()
    {
        synchronized (this)
        {
            long transition = 0;
            if (this.layers.size() > 0)
            {
                LSOLayer layer = this.layers.get(0);
                layer.thumbnailDurationUs = layer.displayDurationUs;
                transition = layer.transitionDurationUs;
            }
            if (this.layers.size() > 1)
            {
                for (int i = 1; i < this.layers.size(); i++)
                {
                    LSOLayer layer = this.layers.get(i);
                    layer.thumbnailDurationUs = layer.displayDurationUs - transition;
                    transition = layer.transitionDurationUs;
                }
            }
        }
    }

    public final void logLayers()
    {
        // Walking backwards, each layer is given the display duration of the layer after it, and
        // the last layer gets 0. The log loop then runs outside the lock.
        synchronized (this)
        {
            LSOLayer nextLayer = null;
            if (this.layers.size() > 0)
            {
                nextLayer = this.layers.get(this.layers.size() - 1);
                nextLayer.setNextLayerDurationUs(0L);
            }
            if (this.layers.size() > 1)
            {
                for (int i = this.layers.size() - 2; i >= 0; i--)
                {
                    LSOLayer layer = this.layers.get(i);
                    layer.setNextLayerDurationUs(nextLayer.displayDurationUs);
                    nextLayer = layer;
                }
            }
        }
        for (LSOLayer dbg : this.layers)
        {
            LSOLog.d((new StringBuilder()).append("layer index:")
                    .append(dbg.layerIndex)
                    .append(" display us: ")
                    .append(dbg.getDisplayDurationUs())
                    .append(" nextDisplay:")
                    .append(dbg.getNextLayerDurationUs())
                    .append(" ")
                    .append("thumbnail:")
                    .append(dbg.getThumbnailDurationUs())
                    .toString());
        }
    }

    protected final void addLayer(LSOLayer layer)
    {
        synchronized (this)
        {
            // A layer that is already present is not added twice, so render passes can call this
            // for every pending add.
            if (!this.layers.contains(layer))
            {
                this.layers.add(layer);
            }
        }
    }

    protected final void insertLayer(LSOLayer layer, int position)
    {
        synchronized (this)
        {
            if (!this.layers.contains(layer))
            {
                // A position at or beyond the size appends the layer. A negative position passes
                // this test and reaches ArrayList.add, which throws IndexOutOfBoundsException.
                if (this.layers.size() > position)
                {
                    this.layers.add(position, layer);
                }
                else
                {
                    this.layers.add(layer);
                }
            }
        }
    }

    /**
     * Puts newLayer at oldLayer's index and releases oldLayer; appends newLayer if oldLayer is not
     * in the list.
     */
    protected final void replaceLayer(LSOLayer oldLayer, LSOLayer newLayer)
    {
        synchronized (this)
        {
            int index = this.layers.indexOf(oldLayer);
            if (index >= 0)
            {
                this.layers.set(index, newLayer);
                oldLayer.releaseResources();
            }
            else if (!this.layers.contains(newLayer))
            {
                this.layers.add(newLayer);
            }
        }
    }

    /**
     * Returns the first layer only when it is a BackgroundBitmapLayer. Otherwise, including for an
     * empty list, it returns null.
     */
    protected final BackgroundBitmapLayer getTransitionLayer()
    {
        BackgroundBitmapLayer result;
        synchronized (this)
        {
            BackgroundBitmapLayer transitionLayer = null;
            if (this.layers.size() > 0)
            {
                LSOLayer first = this.layers.get(0);
                if (first instanceof BackgroundBitmapLayer)
                {
                    transitionLayer = (BackgroundBitmapLayer) first;
                }
            }
            result = transitionLayer;
        }
        return result;
    }

    /**
     * Picks an insertion index for a time on the composition. Past the midpoint of the covering
     * layer, the index moves to just after that layer. For example, a layer at index 2 starting at
     * 10 s and lasting 4 s gives 3 for time 12.5 s, since 2.5 s is more than 2 s. When no layer
     * covers the time, the result is the list size, which means append.
     */
    protected final int indexAtTime(long compTimeUs)
    {
        LSOLayer target = this.getLayerAtTime(compTimeUs);
        if (target != null)
        {
            long inTime = compTimeUs - target.getStartTimeOfComp();
            int idx = this.layers.indexOf(target);
            if (inTime > target.displayDurationUs / 2L)
            {
                idx++;
            }
            return Math.max(idx, 0);
        }
        return this.layers.size();
    }

    protected final List<LSOLayer> copyLayers()
    {
        List<LSOLayer> copy;
        synchronized (this)
        {
            // The snapshot is built under the lock, so callers can iterate it while render passes
            // change the live list.
            copy = new ArrayList<>();
            copy.addAll(this.layers);
        }
        return copy;
    }

    protected final void clearLayers()
    {
        synchronized (this)
        {
            // Each layer is released before it is removed, working from the end. Callers such as
            // renderLayers already hold the lock, which Java monitors allow to be taken again.
            for (int i = this.layers.size() - 1; i >= 0; i--)
            {
                LSOLayer layer = this.layers.get(i);
                layer.releaseResources();
                this.layers.remove(i);
            }
            this.layers.clear();
        }
    }

    /**
     * Applies queued work in a fixed order and returns true when a clear, removal or add changed
     * the list. A move on its own returns false.
     */
    public final boolean renderLayers(EglCore eglCore)
    {
        boolean changed = false;

        synchronized (this)
        {
            if (this.clearRequested.get())
            {
                this.clearLayers();
                // Removals queued before the clear are dropped. Their layers, if still listed,
                // were just released by clearLayers.
                this.pendingRemovals.clear();
                this.clearRequested.set(false);
                changed = true;
            }

            if (this.pendingRemovals.size() > 0)
            {
                for (int i = this.pendingRemovals.size() - 1; i >= 0; i--)
                {
                    LSOLayer layer = this.pendingRemovals.get(i);
                    if (this.layers.contains(layer))
                    {
                        this.layers.remove(layer);
                    }
                    // A queued layer is released even if it is no longer in the list.
                    layer.releaseResources();
                    this.pendingRemovals.remove(i);
                    changed = true;
                }
                this.pendingRemovals.clear();
            }

            if (this.pendingAdds.size() > 0)
            {
                // Pending adds replace the whole list here, and the replaced layers are released.
                this.clearLayers();
                for (int i = 0; i < this.pendingAdds.size(); i++)
                {
                    LSOLayer layer = this.pendingAdds.get(i);
                    // initTransform runs before the layer becomes visible in the list. A duplicate
                    // entry in pendingAdds is transformed again but listed only once.
                    layer.initTransform();
                    this.addLayer(layer);
                    changed = true;
                }
                this.pendingAdds.clear();
            }

            // Runs after adds, so new layers are prepared in the same pass.
            for (LSOLayer layer : this.layers)
            {
                layer.onPrepare(eglCore);
            }

            // The bounds are checked again because removals may have shrunk the list since
            // setPendingMove. If the check fails, the move stays pending. Moving A to index 2 in
            // [A,B,C] gives [B,C,A].
            if (this.pendingMoveLayer != null
                    && this.pendingIndex >= 0
                    && this.pendingIndex < this.layers.size()
                    && this.layers.contains(this.pendingMoveLayer))
            {
                this.layers.remove(this.pendingMoveLayer);
                this.layers.add(this.pendingIndex, this.pendingMoveLayer);
                this.pendingMoveLayer = null;
                this.pendingIndex = -1;
            }
        }

        return changed;
    }

    /**
     * Same sequence as renderLayers, except that pending adds are appended to the current layers
     * instead of replacing them.
     */
    public final boolean renderLayersSafe(EglCore eglCore)
    {
        boolean changed = false;

        synchronized (this)
        {
            if (this.clearRequested.get())
            {
                this.clearLayers();
                this.pendingRemovals.clear();
                this.clearRequested.set(false);
                changed = true;
            }

            if (this.pendingRemovals.size() > 0)
            {
                for (int i = this.pendingRemovals.size() - 1; i >= 0; i--)
                {
                    LSOLayer layer = this.pendingRemovals.get(i);
                    if (this.layers.contains(layer))
                    {
                        this.layers.remove(layer);
                    }
                    layer.releaseResources();
                    this.pendingRemovals.remove(i);
                    changed = true;
                }
                this.pendingRemovals.clear();
            }

            if (this.pendingAdds.size() > 0)
            {
                for (int i = 0; i < this.pendingAdds.size(); i++)
                {
                    LSOLayer layer = this.pendingAdds.get(i);
                    layer.initTransform();
                    this.addLayer(layer);
                    changed = true;
                }
                this.pendingAdds.clear();
            }

            for (LSOLayer layer : this.layers)
            {
                layer.onPrepare(eglCore);
            }

            if (this.pendingMoveLayer != null
                    && this.pendingIndex >= 0
                    && this.pendingIndex < this.layers.size()
                    && this.layers.contains(this.pendingMoveLayer))
            {
                this.layers.remove(this.pendingMoveLayer);
                this.layers.add(this.pendingIndex, this.pendingMoveLayer);
                this.pendingMoveLayer = null;
                this.pendingIndex = -1;
            }
        }

        return changed;
    }

    protected final void updateLayersViewport(boolean forceRefresh, int width, int height)
    {
        synchronized (this)
        {
            for (LSOLayer layer : this.layers)
            {
                // For BufferLayer, the force flag also sets its paused state for audio.
                layer.setForceRender(forceRefresh);
                layer.setTextureSize(width, height);
            }
        }
    }

    /**
     * Releases pending adds and live layers right away, with no render pass involved, and reports
     * whether either was non-empty. Pending removals and the clear flag are left untouched.
     */
    protected final boolean clearAllLayers()
    {
        boolean hadLayers;
        synchronized (this)
        {
            hadLayers = this.pendingAdds.size() > 0 || this.layers.size() > 0;

            if (this.pendingAdds.size() > 0)
            {
                for (int i = this.pendingAdds.size() - 1; i >= 0; i--)
                {
                    LSOLayer layer = this.pendingAdds.get(i);
                    layer.releaseResources();
                    this.pendingAdds.remove(i);
                }
                this.pendingAdds.clear();
            }
            if (this.layers.size() > 0)
            {
                for (int i = this.layers.size() - 1; i >= 0; i--)
                {
                    LSOLayer layer = this.layers.get(i);
                    layer.releaseResources();
                    this.layers.remove(i);
                }
                this.layers.clear();
            }
        }
        return hadLayers;
    }

    public final void addPendingLayer(LSOLayer layer)
    {
        synchronized (this)
        {
            // Not checked for duplicates here. The render pass's addLayer skips a layer that is
            // already listed.
            this.pendingAdds.add(layer);
        }
    }

    public final void removeLayer(LSOLayer layer)
    {
        if (layer != null)
        {
            synchronized (this)
            {
                // Only layers currently in the list are queued.
                if (this.layers.contains(layer))
                {
                    if (this.concatMode && this.layers.size() == 1)
                    {
                        LSOLog.e("删除图层失败, 拼接图层至少有一个图层");
                    }
                    else
                    {
                        // The layer stays in the list, and containsActiveLayer reports false for
                        // it, until the next render pass.
                        this.pendingRemovals.add(layer);
                    }
                }
            }
        }
    }

    /**
     * Returns the first layer whose half-open range, from start to start plus display duration,
     * contains the time. Where transitions overlap, the earlier layer in the list wins. With no
     * match, it logs and returns null.
     */
    public final LSOLayer getLayerAtTime(long compTimeUs)
    {
        synchronized (this)
        {
            for (LSOLayer layer : this.layers)
            {
                if (compTimeUs >= layer.getStartTimeOfComp()
                        && compTimeUs < layer.getStartTimeOfComp() + layer.displayDurationUs)
                {
                    return layer;
                }
            }
        }
        LSOLog.e("getCurrentConcatLayerByTime error. not found time :".concat(String.valueOf(compTimeUs)));
        return null;
    }

    public final boolean containsActiveLayer(LSOLayer layer)
    {
        synchronized (this)
        {
            if (layer != null)
            {
                return this.layers.contains(layer) && !this.pendingRemovals.contains(layer);
            }
            return false;
        }
    }

    public final void requestClearIfNotConcat()
    {
        synchronized (this)
        {
            // Only a non-concat group accepts this request.
            if (!this.concatMode)
            {
                this.clearRequested.set(true);
            }
        }
    }

    public final void requestClear()
    {
        synchronized (this)
        {
            this.clearRequested.set(true);
        }
    }

    /**
     * Returns the summed display durations minus the transitions of every layer except the last.
     * It also hands each layer a start time equal to the previous durations minus the previous
     * transitions. For example, A 5 s with a 1 s transition, B 4 s with 0.5 s and C 3 s start at
     * 0, 4 and 7.5 s, for a total of 10.5 s.
     */
    public final long computeTotalDuration()
    {
        synchronized (this)
        {
            long totalDuration = 0;
            long totalTransition = 0;

            for (int i = 0; i < this.layers.size(); i++)
            {
                LSOLayer layer = this.layers.get(i);
                totalDuration += layer.displayDurationUs;
                if (i < this.layers.size() - 1)
                {
                    totalTransition += layer.transitionDurationUs;
                }
            }

            long startTime = 0;
            long shiftTransition = 0;
            for (LSOLayer layer : this.layers)
            {
                layer.shiftStartTime(startTime - shiftTransition);
                startTime += layer.displayDurationUs;
                shiftTransition += layer.transitionDurationUs;
            }

            return totalDuration - totalTransition;
        }
    }

    public final void logLayerTimes()
    {
        synchronized (this)
        {
            for (int i = 0; i < this.layers.size(); i++)
            {
                LSOLayer layer = this.layers.get(i);
                LSOLog.i((new StringBuilder()).append("*   NO.").append(i).append(" ").append("startTimeOfComp : ").append(layer.getStartTimeOfComp()).append(" ").append("layerDurationUs : ").append(layer.displayDurationUs).append(" ").append("transitionStartTimeOfComp : ").append(layer.getTransitionStartTimeOfComp()).toString());
            }
        }
    }
}
