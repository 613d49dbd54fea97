package jp.co.cyberagent.lansongsdk.gpuimage;

import com.lansosdk.LanSongFilter.LanSongFilter;

/**
 * The filter type of the older entries (pens, sprites, executes): a pass-through LanSongFilter.
 */
public class GPUImageFilter extends LanSongFilter {
}
