package com.lansosdk.LanSongFilter;

/**
 * Gaussian blur: the two gaussian passes of LanSongBlurFilter.
 */
public class LanSongGaussianBlurFilter extends LanSongBlurFilter {
}
