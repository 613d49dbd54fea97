package com.lansosdk.box;

/**
 * Progress of preparing (compressing) the videos a template needs, one after another.
 */
public interface OnLanSongSDKCompressListener {
    void onCompressProgress(int current, int total, int index);

    void onCompressCompleted();
}
