/*
 * Resolves a typeface for a font family and style by trying a file in the font folder, then the
 * listener, then a system font, and caches each result by family and style. The cache lives until
 * setFontFolder clears it. Setting a new listener does not clear it, so families already resolved
 * keep their earlier typeface.
 */
package com.lansosdk.LanSongAe.manager;

import android.graphics.Typeface;

import com.lansosdk.LanSongAe.OnLSOFontAssetListener;
import com.lansosdk.box.LSOLog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Finds the typeface of a font: in the font folder (family.ttf or .otf), then from the
 * listener, then the system font of that family.
 */
public class TextManager {
    private OnLSOFontAssetListener listener;
    private String fontFolder;
    private final Map<String, Typeface> cache = new HashMap<>();

    public TextManager(OnLSOFontAssetListener listener) {
        this.listener = listener;
    }

    public void setFontFolder(String folder) {
        this.fontFolder = folder;
        cache.clear();
    }

    public void setFontAssetListener(OnLSOFontAssetListener listener) {
        this.listener = listener;
    }

    public Typeface getTypeface(String fontFamily, String style) {
        // Key example: family "Roboto" with style "Bold" gives "Roboto-Bold"; a null family gives
        // "null-Bold".
        String key = fontFamily + "-" + style;
        Typeface typeface = cache.get(key);
        if (typeface != null) {
            return typeface;
        }
        if (fontFolder != null && fontFamily != null) {
            for (String ext : new String[]{".ttf", ".otf"}) {
                File file = new File(fontFolder, fontFamily + ext);
                if (file.exists()) {
                    try {
                        typeface = Typeface.createFromFile(file);
                    } catch (RuntimeException e) {
                        LSOLog.e("font file error: " + file, e);
                    }
                    // The first existing file ends the search even when it fails to load, so a
                    // broken .ttf hides an .otf of the same name.
                    break;
                }
            }
        }
        if (typeface == null && listener != null) {
            typeface = listener.onFetchFont(fontFamily);
        }
        if (typeface == null) {
            int s = Typeface.NORMAL;
            if (style != null) {
                boolean bold = style.contains("Bold");
                boolean italic = style.contains("Italic");
                // Style is matched by substring: "Bold Italic" gives BOLD_ITALIC and "Regular"
                // gives NORMAL.
                s = bold && italic ? Typeface.BOLD_ITALIC : bold ? Typeface.BOLD : italic ? Typeface.ITALIC : Typeface.NORMAL;
            }
            typeface = Typeface.create(fontFamily, s);
        }
        cache.put(key, typeface);
        return typeface;
    }
}
