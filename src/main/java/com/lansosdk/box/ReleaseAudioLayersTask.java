package com.lansosdk.box;

final class ReleaseAudioLayersTask implements Runnable {

    private LSOCameraSegmentRunnable segment;

    ReleaseAudioLayersTask(LSOCameraSegmentRunnable layersTask) {
        this.segment = layersTask;
    }

    @Override
    public final void run() {
        // Holds listLock so each layer is released exactly once before the list is emptied.
        synchronized (segment.listLock) {
            for (LSOCamAudioLayer audioLayer : segment.audioLayers) {
                audioLayer.release();
            }
            segment.audioLayers.clear();
        }

    }

}
