package com.lansosdk.LanSongAe;

/**
 * A text of the animation as the json gives it, with its font and colours.
 */
public class LSOAeText {
    public final String layerName;
    public final String refId;
    public final String text;
    public final String fontName;
    public final float fontSize;
    public final int justification;
    public final float tracking;
    public final float lineHeight;
    public final float baselineShift;
    public final int color;
    public final int strokeColor;
    public final float strokeWidth;
    public final boolean strokeOverFill;

    public LSOAeText(String layerName, String refId, String text, String fontName, float fontSize,
                     int justification, float tracking, float lineHeight, float baselineShift, int color,
                     int strokeColor, float strokeWidth, boolean strokeOverFill) {
        this.layerName = layerName;
        this.refId = refId;
        this.text = text;
        this.fontName = fontName;
        this.fontSize = fontSize;
        this.justification = justification;
        this.tracking = tracking;
        this.lineHeight = lineHeight;
        this.baselineShift = baselineShift;
        this.color = color;
        this.strokeColor = strokeColor;
        this.strokeWidth = strokeWidth;
        this.strokeOverFill = strokeOverFill;
    }

    @Override
    public String toString() {
        return "LSOAeText " + layerName + ": " + text + " font:" + fontName + " size:" + fontSize;
    }
}
