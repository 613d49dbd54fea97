package com.lansosdk.LanSongAe;

/**
 * Set on an AeDrawable for text layers whose text is replaced; the drawable only stores it.
 */
public interface OnLSOAeTextListener {
}
