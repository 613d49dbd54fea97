package com.lansosdk.box;

import com.lansosdk.LanSongFilter.LanSongFilter;

import java.util.List;

/**
 * Called each frame of an adjust animation with its filters and how far it has run (0..1), so
 * the filters can be set for that point.
 */
public interface OnLanSongSDKAdjustAnimationListener {
    void onAdjustAnimation(List<LanSongFilter> filters, float percent);
}
