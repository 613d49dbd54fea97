package com.lansosdk.LanSongAe;

/**
 * Told when the AE json files have loaded.
 */
public interface OnLSOAeJsonLoadedListener {
    /**
     * All the loaded drawables arrive together in one call.
     */
    void onCompositionsLoaded(LSOAeDrawable[] drawables);
}
