/*
 * Keeps the list of active audio layers and passes play state, volume, seeks, enable state and
 * position on to them. Additions, removals and a full clear are queued from any thread and take
 * effect only when applyPending runs, in the order clear, removals, additions. Layers leaving the
 * list through a clear or a removal are released there, and copyLayers gives a snapshot to iterate
 * over without the lock.
 */
package com.lansosdk.box;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds the active audio layers and applies queued additions and removals.
 */
public final class LayerScheduler {
    protected ArrayList<LSOAudioLayer> layers = new ArrayList();
    private ArrayList<LSOAudioLayer> pendingAdds = new ArrayList();
    private ArrayList<LSOAudioLayer> pendingRemovals = new ArrayList();
    private AtomicBoolean clearRequested = new AtomicBoolean(false);

    public final void setAllPlaying(boolean playing) {
        synchronized(this.layers) {
            Iterator iterator = this.layers.iterator();

            while(iterator.hasNext()) {
                LSOAudioLayer layer = (LSOAudioLayer)iterator.next();
                if (playing) {
                    layer.resume();
                } else {
                    layer.suspend();
                }
            }

        }
    }

    public final void setVolume(float volume) {
        synchronized(this.layers) {
            for (LSOAudioLayer layer : this.layers) {
                layer.setAudioVolume(volume);
            }
        }
    }

    public final void seekAll(long timeUs) {
        Iterator iterator = this.layers.iterator();

        while(iterator.hasNext()) {
            LSOAudioLayer layer = (LSOAudioLayer)iterator.next();
            // Passes the same time to every layer's updatePlayback; setAllPosition below does the
            // same through setCurrentTimeUs.
            layer.updatePlayback(timeUs);
        }

    }

    protected final void setAllEnabled(boolean enabled) {
        Iterator iterator = this.layers.iterator();

        while(iterator.hasNext()) {
            LSOAudioLayer layer = (LSOAudioLayer)iterator.next();
            layer.setSuspended(!enabled);
        }

    }

    protected final void setAllPosition(long timeUs) {
        Iterator iterator = this.layers.iterator();

        while(iterator.hasNext()) {
            LSOAudioLayer layer = (LSOAudioLayer)iterator.next();
            layer.setCurrentTimeUs(timeUs);
        }

    }

    protected final void releaseAll() {
        synchronized(this.layers) {
            // Walks backwards so that removing by index does not shift the entries still to visit.
            for(int index = this.layers.size() - 1; index >= 0; --index) {
                LSOAudioLayer layer = this.layers.get(index);
                layer.release();
                this.layers.remove(index);
            }

            this.layers.clear();
        }
    }

    /**
     * The copy lets callers iterate or call into layers without holding the list's lock while
     * applyPending changes it.
     */
    protected final List<LSOAudioLayer> copyLayers() {
        ArrayList copy;
        synchronized(this.layers) {
            copy = new ArrayList();
            copy.addAll(this.layers);
        }

        return copy;
    }

    public final void applyPending() {
        synchronized (this.pendingRemovals) {
            // A clear releases every active layer and drops queued removals, but queued additions
            // remain and are applied below.
            if (this.clearRequested.get()) {
                this.releaseAll();
                this.pendingRemovals.clear();
                this.clearRequested.set(false);
            }

            if (this.pendingRemovals.size() > 0) {
                // A queued layer is released even when it was not in the active list.
                for(int index = this.pendingRemovals.size() - 1; index >= 0; --index) {
                    LSOAudioLayer layer;
                    LSOAudioLayer removed = layer = this.pendingRemovals.get(index);

                    LayerScheduler scheduler = this;

                    synchronized (scheduler.layers) {
                        if (scheduler.layers.contains(removed)) {
                            scheduler.layers.remove(removed);
                        }
                    }

                    layer.release();
                    this.pendingRemovals.remove(index);
                }

                this.pendingRemovals.clear();
            }
        }

        synchronized (this.pendingAdds) {
            if (this.pendingAdds.size() > 0) {
                int index = 0;

                // Because removals run first, a layer queued for both removal and addition in one
                // pass is released and then added.
                while(index < this.pendingAdds.size()) {
                    LSOAudioLayer layer = this.pendingAdds.get(index);
                    LayerScheduler scheduler = this;

                    synchronized (scheduler.layers) {
                        if (!scheduler.layers.contains(layer)) {
                            // Each new layer goes to index 0: queuing A then B yields B, A ahead
                            // of the existing layers; a layer already present is skipped.
                            scheduler.layers.add(0, layer);
                        }

                        ++index;
                    }
                }

                this.pendingAdds.clear();
            }

        }
    }

    public final void queueAdd(LSOAudioLayer layer) {
        synchronized(this.pendingAdds) {
            this.pendingAdds.add(layer);
        }
    }

    public final void queueRemove(LSOAudioLayer layer) {
        // A null layer is ignored here, while queueAdd accepts whatever it is given.
        if (layer != null) {
            synchronized(this.pendingRemovals) {
                this.pendingRemovals.add(layer);
            }
        }
    }

    public final void requestClear() {
        // Set under pendingRemovals, so it cannot land while applyPending is processing the clear
        // and removals.
        synchronized(this.pendingRemovals) {
            this.clearRequested.set(true);
        }
    }
}
