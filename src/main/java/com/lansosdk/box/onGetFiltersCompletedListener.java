package com.lansosdk.box;

/**
 * Called once BitmapGetFilters has drawn the picture through all its filters.
 */
public interface onGetFiltersCompletedListener {

    /**
     * v is the BitmapGetFilters that has finished all its filters.
     */
    void onCompleted(BitmapGetFilters v);
}
