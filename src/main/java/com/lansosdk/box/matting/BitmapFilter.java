package com.lansosdk.box.matting;

import com.lansosdk.LanSongFilter.LanSongTwoInputFilter;

/**
 * The last stage of the green-matting chain: lays the keyed frame over the bitmap held as the
 * second texture (set with setBitmapOnGPU). Its program is the hidden one that
 * TimeUtil.loadGm3Library loads.
 */
public class BitmapFilter extends LanSongTwoInputFilter {
    public BitmapFilter() {
        // The program that does the work is the one TimeUtil.loadGm3Library loads.
        super(NO_FILTER_FRAGMENT_SHADER);
    }
}
