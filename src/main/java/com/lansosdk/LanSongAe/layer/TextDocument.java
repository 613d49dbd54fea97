/*
 * One fixed set of text and style values. LSOAeText extends it with the layer name and reference
 * id.
 */
package com.lansosdk.LanSongAe.layer;

/**
 * The text of a text layer at one keyframe, with its font and colours.
 */
public class TextDocument {
    /**
     * Every field is public and final, so a changed text or style needs a new document.
     */
    public final String text;
    public final String fontName;
    public final float size;
    public final int justification;
    public final float tracking;
    public final float lineHeight;
    public final float baselineShift;
    public final int color;
    public final int strokeColor;
    public final float strokeWidth;
    public final boolean strokeOverFill;

    /**
     * Each argument is stored as given with no checks, so a null text or font name is kept as
     * null.
     */
    public TextDocument(String text, String fontName, float size, int justification, float tracking,
                        float lineHeight, float baselineShift, int color, int strokeColor,
                        float strokeWidth, boolean strokeOverFill) {
        this.text = text;
        this.fontName = fontName;
        this.size = size;
        this.justification = justification;
        this.tracking = tracking;
        this.lineHeight = lineHeight;
        this.baselineShift = baselineShift;
        this.color = color;
        this.strokeColor = strokeColor;
        this.strokeWidth = strokeWidth;
        this.strokeOverFill = strokeOverFill;
    }
}
