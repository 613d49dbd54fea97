package com.lansosdk.box;

import java.util.ArrayList;

/**
 * The preview audio layers of a render. Additions and removals are queued and applied by update();
 * a layer is muted outside its time range, while paused and while seeking.
 */
final class AudioLayerList {

    private ArrayList<AudioPreviewLayer> layers = new ArrayList<AudioPreviewLayer>();
    private ArrayList<AudioPreviewLayer> pendingAdds = new ArrayList<AudioPreviewLayer>();
    private ArrayList<AudioPreviewLayer> pendingRemovals = new ArrayList<AudioPreviewLayer>();
    private boolean clearRequested = false;
    private boolean paused = false;
    private boolean seeking = false;
    private long currentTimeUs = 0;

    void add(AudioPreviewLayer layer) {
        synchronized (pendingAdds) {
            pendingAdds.add(layer);
        }
    }

    void remove(AudioPreviewLayer layer) {
        synchronized (pendingRemovals) {
            pendingRemovals.add(layer);
        }
    }

    void removeAll() {
        synchronized (pendingRemovals) {
            clearRequested = true;
        }
    }

    /**
     * A requested clear runs first, then removals, then additions.
     */
    void update() {
        synchronized (pendingRemovals) {
            if (clearRequested) {
                releaseAll();
                clearRequested = false;
            }
            for (AudioPreviewLayer layer : pendingRemovals) {
                synchronized (layers) {
                    layers.remove(layer);
                }
                layer.release();
            }
            pendingRemovals.clear();
        }
        synchronized (pendingAdds) {
            for (AudioPreviewLayer layer : pendingAdds) {
                synchronized (layers) {
                    if (!layers.contains(layer)) {
                        layers.add(layer);
                    }
                }
                layer.setMute(paused || seeking || !layer.isInTimeRange(currentTimeUs));
            }
            pendingAdds.clear();
        }
    }

    void setSeeking(boolean seeking) {
        this.seeking = seeking;
        syncTo(currentTimeUs);
    }

    void setPaused(boolean paused) {
        this.paused = paused;
        syncTo(currentTimeUs);
    }

    void seekTo(long timeUs) {
        syncTo(timeUs);
    }

    /**
     * Mutes every layer whose time range does not hold the given time.
     */
    void syncTo(long timeUs) {
        currentTimeUs = timeUs;
        synchronized (layers) {
            for (AudioPreviewLayer layer : layers) {
                layer.setMute(paused || seeking || !layer.isInTimeRange(timeUs));
            }
        }
    }

    void resetToStart() {
        synchronized (layers) {
            for (AudioPreviewLayer layer : layers) {
                layer.resetValue();
            }
        }
    }

    void releaseAll() {
        synchronized (layers) {
            for (AudioPreviewLayer layer : layers) {
                layer.release();
            }
            layers.clear();
        }
    }
}
