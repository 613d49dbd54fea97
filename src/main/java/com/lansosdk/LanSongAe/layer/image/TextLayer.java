/*
 * Draws one text layer. The current text document comes from a keyframe animation of the layer's
 * text, and the string itself comes from setText when that has been called. draw lays out each
 * line with a fill pass and an optional stroke pass, under the parent matrix and alpha.
 */
package com.lansosdk.LanSongAe.layer.image;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.lansosdk.LanSongAe.AeDrawable;
import com.lansosdk.LanSongAe.animation.keyframe.KeyframeAnimation;
import com.lansosdk.LanSongAe.layer.TextDocument;

/**
 * Draws the layer's text document with a Paint: one line per line break, justified left (0),
 * right (1) or centre (2).
 */
public class TextLayer extends BaseLayer {
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final KeyframeAnimation<TextDocument> textAnimation;
    /**
     * Set by setText; replaces the json's text on every keyframe.
     */
    private String replacedText;

    TextLayer(AeDrawable drawable, Layer layerModel) {
        super(drawable, layerModel);
        // A layer without text gets a null animation; getDocument then returns null, so draw does
        // nothing.
        textAnimation = layerModel.getTextFrame() != null ? layerModel.getTextFrame().createAnimation() : null;
        addAnimation(textAnimation);
        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint.setStyle(Paint.Style.STROKE);
    }

    private TextDocument getDocument() {
        return textAnimation != null ? textAnimation.getValue() : null;
    }

    public String getText() {
        if (replacedText != null) {
            return replacedText;
        }
        TextDocument document = getDocument();
        return document != null ? document.text : null;
    }

    /**
     * Passing null drops the replacement and goes back to the json text; invalidateSelf asks the
     * drawable to redraw with the new string.
     */
    public void setText(String text) {
        replacedText = text;
        drawable.invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas, Matrix parentMatrix, int parentAlpha) {
        TextDocument document = getDocument();
        String text = getText();
        if (document == null || text == null) {
            return;
        }
        // Only the font family comes from the document; the style asked for is always Regular.
        Typeface typeface = drawable.getTypeface(document.fontName, "Regular");
        fillPaint.setTypeface(typeface);
        strokePaint.setTypeface(typeface);
        fillPaint.setTextSize(document.size);
        strokePaint.setTextSize(document.size);
        fillPaint.setColor(document.color);
        fillPaint.setAlpha((int) (Color.alpha(document.color) * parentAlpha / 255f));
        strokePaint.setColor(document.strokeColor);
        strokePaint.setAlpha((int) (Color.alpha(document.strokeColor) * parentAlpha / 255f));
        strokePaint.setStrokeWidth(document.strokeWidth);

        // Falls back to 1.2 times the font size: a size of 40 with no line height gives 48.
        float lineHeight = document.lineHeight > 0 ? document.lineHeight : document.size * 1.2f;
        // Any of CRLF, CR or LF breaks a line; split drops trailing empty strings, so a final
        // newline adds no empty line.
        String[] lines = text.split("\r\n|\r|\n");
        canvas.save();
        canvas.concat(parentMatrix);
        for (int i = 0; i < lines.length; i++) {
            float width = fillPaint.measureText(lines[i]);
            float x = 0;
            // x is the line's left edge relative to the layer origin: a 100 px line starts at -100
            // when right justified and at -50 when centred.
            if (document.justification == 1) {
                x = -width;
            } else if (document.justification == 2) {
                x = -width / 2f;
            }
            // The first baseline sits at y 0 minus the baseline shift, and each later line is one
            // line height lower.
            float y = i * lineHeight - document.baselineShift;
            boolean stroke = document.strokeWidth > 0;
            // The stroke is drawn before the fill unless strokeOverFill is set, so by default the
            // fill covers the inner half of the stroke.
            if (stroke && !document.strokeOverFill) {
                canvas.drawText(lines[i], x, y, strokePaint);
            }
            canvas.drawText(lines[i], x, y, fillPaint);
            if (stroke && document.strokeOverFill) {
                canvas.drawText(lines[i], x, y, strokePaint);
            }
        }
        canvas.restore();
    }
}
