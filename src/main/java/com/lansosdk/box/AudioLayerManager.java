package com.lansosdk.box;

import java.util.ArrayList;

/**
 * Holds the camera-side audio layers (LSOCamAudioLayer) of a player and applies queued additions
 * and removals on the render thread, like LayerScheduler does for LSOAudioLayer.
 */
public final class AudioLayerManager {

    protected ArrayList<LSOCamAudioLayer> audioLayers = new ArrayList<LSOCamAudioLayer>();
    private ArrayList<LSOCamAudioLayer> pendingAdds = new ArrayList<LSOCamAudioLayer>();
    private ArrayList<LSOCamAudioLayer> pendingRemovals = new ArrayList<LSOCamAudioLayer>();
    private boolean clearRequested = false;

    public final void addLayer(LSOCamAudioLayer layer) {
        if (layer != null) {
            synchronized (pendingAdds) {
                pendingAdds.add(layer);
            }
        }
    }

    public final void removeLayer(LSOCamAudioLayer layer) {
        if (layer != null) {
            synchronized (pendingRemovals) {
                pendingRemovals.add(layer);
            }
        }
    }

    /**
     * Takes effect at the next processPending call.
     */
    public final void removeAllLayers() {
        synchronized (pendingRemovals) {
            clearRequested = true;
        }
    }

    /**
     * A requested clear runs first, then removals, then additions.
     */
    public final void processPending() {
        synchronized (pendingRemovals) {
            if (clearRequested) {
                release();
                pendingRemovals.clear();
                clearRequested = false;
            }
            for (LSOCamAudioLayer layer : pendingRemovals) {
                synchronized (audioLayers) {
                    audioLayers.remove(layer);
                }
                layer.release();
            }
            pendingRemovals.clear();
        }
        synchronized (pendingAdds) {
            for (LSOCamAudioLayer layer : pendingAdds) {
                synchronized (audioLayers) {
                    if (!audioLayers.contains(layer)) {
                        audioLayers.add(layer);
                    }
                }
            }
            pendingAdds.clear();
        }
    }

    /**
     * Syncs every layer to the composition time.
     */
    public final void updateTime(long timeUs) {
        synchronized (audioLayers) {
            for (LSOCamAudioLayer layer : audioLayers) {
                layer.syncPlayback(timeUs);
            }
        }
    }

    public final void setPaused(boolean paused) {
        synchronized (audioLayers) {
            for (LSOCamAudioLayer layer : audioLayers) {
                if (paused) {
                    layer.pausePlayback();
                } else {
                    layer.resumePlayback();
                }
            }
        }
    }

    /**
     * While exporting, the layers are held silent; the export mixes their files instead.
     */
    public final void setExporting(boolean exporting) {
        synchronized (audioLayers) {
            for (LSOCamAudioLayer layer : audioLayers) {
                layer.setHeld(exporting);
            }
        }
    }

    public final void setVolume(float volume) {
        synchronized (audioLayers) {
            for (LSOCamAudioLayer layer : audioLayers) {
                layer.setAudioVolume(volume);
            }
        }
    }

    public final void release() {
        synchronized (audioLayers) {
            for (LSOCamAudioLayer layer : audioLayers) {
                layer.release();
            }
            audioLayers.clear();
        }
    }
}
