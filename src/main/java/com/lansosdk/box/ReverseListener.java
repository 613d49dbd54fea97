/*
 * Forwards reverse-decode progress to a ThumbnailVideoLayer and lets decoding continue only while
 * its reverseState stays at 2.
 */
package com.lansosdk.box;

final class ReverseListener implements ProgressCallback {

    private ThumbnailVideoLayer videoLayer;
    ReverseListener(ThumbnailVideoLayer layer) {
        this.videoLayer=layer;
    }

    @Override
    public final boolean onProgress(int progress){
        videoLayer.postReverseProgress(progress);
        return videoLayer.reverseState.get()!=2;
    }
}
