package com.lansosdk.aex.render;

/**
 * A text layer's text, font, colour and size, as the template gives them.
 */
public class AexTextSpec {
    public String text;
    public String fontName;
    public int textColor;
    /**
     * The same value is used as the Paint text size when the parser measures the text.
     */
    public float fontSize;

    public AexTextSpec(String text, String fontName, int textColor, float fontSize) {
        this.text = text;
        this.fontName = fontName;
        this.textColor = textColor;
        this.fontSize = fontSize;
    }
}
