package com.lansosdk.LanSongAe;

import com.lansosdk.LanSongAe.layer.TextDocument;

/**
 * A text of the animation as the json gives it, with its font and colours, and the layer it is in.
 */
public class LSOAeText extends TextDocument {
    public final String layerName;
    /**
     * Kept next to the layer name; the text, font and colours are in the TextDocument fields.
     */
    public final String refId;

    public LSOAeText(String layerName, String refId, String text, String fontName, float fontSize,
                     int justification, float tracking, float lineHeight, float baselineShift, int color,
                     int strokeColor, float strokeWidth, boolean strokeOverFill) {
        // fontSize becomes the document's size, which toString prints.
        super(text, fontName, fontSize, justification, tracking, lineHeight, baselineShift, color,
                strokeColor, strokeWidth, strokeOverFill);
        this.layerName = layerName;
        this.refId = refId;
    }

    @Override
    public String toString() {
        return "LSOAeText " + layerName + ": " + text + " font:" + fontName + " size:" + size;
    }
}
