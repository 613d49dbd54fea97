/*
 * Wraps one text layer of an Aex composition. It keeps the original text and its AexTextSpec
 * style. Replacement text, or a caller-supplied bitmap, is routed into the shared AexImageBody,
 * which redraws the layer.
 */
package com.lansosdk.aex;

import android.graphics.Bitmap;

import com.lansosdk.aex.render.AexImageBody;
import com.lansosdk.aex.render.AexTextSpec;
import com.lansosdk.box.LSOObject;
import com.lansosdk.box.TimeUtil;

public class LSOAexText extends LSOObject
{
    public final int index;
    public final String originalText;
    public final float startTimeS;
    public final float durationS;

    public final AexImageBody imageBody;
    private final AexTextSpec textStyle;
    private String updatedText=null;
    public Bitmap thumbnailBitmap;

    public LSOAexText(int mIndex, long startTimeUs, AexTextSpec bodyStyle, long duration, AexImageBody body)
    {
        index = mIndex;
        imageBody = body;
        originalText = bodyStyle.text;
        textStyle = bodyStyle;
        startTimeS = TimeUtil.roundToHundredths(startTimeUs);
        durationS = TimeUtil.roundToHundredths(duration);
    }

    public float getStartTimeS()
    {
        return startTimeS;
    }
    public float getDurationS()
    {
        return durationS;
    }

    public String getOriginalText()
    {
        return originalText;
    }

    public String getFontName()
    {
        return textStyle.fontName;
    }

    public int getTextColor()
    {
        return textStyle.textColor;
    }


    public void updateText(String newText)
    {
        if(newText!=null) {
            // The new text is recorded even when it is empty. The body ignores empty text in
            // loadBitmap, so in that case the rendered bitmap stays the same.
            updatedText = newText;
            if (imageBody != null) {
                imageBody.loadBitmap(newText);
            }
        }
    }
    public void updateTextWithBitmap(Bitmap bmp){
        if(bmp!=null && !bmp.isRecycled()){
            if (imageBody != null) {
              // The body keeps this bitmap and recycles it when it is replaced later. Replacing by
              // bitmap does not change getUpdateText.
              imageBody.setBitmap(bmp);
            }
        }
    }

    public String getUpdateText(){
        return updatedText;
    }
    
    
    @Override
    public String toString() {
        String str = " text:" + originalText
                +  " 开始时间(startTime):" + startTimeS
                + " 时长(duration):" + durationS;

        return str;
    }
}
