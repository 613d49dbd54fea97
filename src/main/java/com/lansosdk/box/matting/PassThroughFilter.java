package com.lansosdk.box.matting;

import com.lansosdk.LanSongFilter.LanSongFilter;

/**
 * The middle stage of the green-matting chain: copies the keyed frame unchanged.
 */
public class PassThroughFilter extends LanSongFilter {
}
