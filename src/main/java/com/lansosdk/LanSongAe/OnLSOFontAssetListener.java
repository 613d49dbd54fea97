package com.lansosdk.LanSongAe;

import android.graphics.Typeface;

/**
 * Asked for a font the font folder does not hold.
 */
public interface OnLSOFontAssetListener {
    /**
     * Gets the family name as the json gives it and returns the typeface for it.
     */
    Typeface onFetchFont(String fontFamily);
}
