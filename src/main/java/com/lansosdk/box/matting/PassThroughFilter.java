package com.lansosdk.box.matting;

import com.lansosdk.LanSongFilter.LanSongFilter;

/**
 * The middle stage of the green-matting chain. Its program is the hidden one that
 * TimeUtil.loadGm2Library loads.
 */
public class PassThroughFilter extends LanSongFilter {
}
