package com.lansosdk.box;

import android.content.Context;

import com.lansosdk.LanSongAe.LSOAeDrawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Exports an AE template in the background: the pictures or videos given in order fill the
 * template's images image_0, image_1, ..., and the drawable is drawn on a DrawPadAERunnable that
 * writes the output file.
 */
public class LSOAeExecuteRender {
    final List<String> imagePaths = new ArrayList<String>();
    DrawPadAERunnable aeDrawPad;
    AERenderRunnable aeRenderPad;
    DrawPad drawPad;
    OnSetCompletedListener resultListener;
    onDrawPadCompletedListener completedListener;
    OnAERenderErrorListener errorListener;
    OnAERenderProgressListener progressListener;

    public LSOAeExecuteRender(Context context, String outputPath) {
        aeDrawPad = new DrawPadAERunnable(context, outputPath);
        // Both fields refer to the same runnable; release clears both.
        drawPad = aeDrawPad;
        // The adapters are given this object, not the user listeners. The listeners set later
        // through the setters are kept in its fields.
        aeDrawPad.setDrawPadCompletedListener(new AeDrawPadCompletedListener(this));
        aeDrawPad.setDrawPadErrorListener(new AeDrawPadErrorListener(this));
        aeDrawPad.setDrawPadProgressListener(new AeDrawPadProgressListener(this));
    }

    /**
     * A picture or video for the next image of the template.
     */
    public void addImagePath(String path) {
        // Order matters: the n-th path added fills image_n.
        imagePaths.add(path);
    }

    public void setOnResultListener(OnSetCompletedListener listener) {
        resultListener = listener;
    }

    public void setOnCompletedListener(onDrawPadCompletedListener listener) {
        completedListener = listener;
    }

    public void setOnErrorListener(OnAERenderErrorListener listener) {
        errorListener = listener;
    }

    public void setOnProgressListener(OnAERenderProgressListener listener) {
        progressListener = listener;
    }

    /**
     * Fills the first drawable's images with the added paths and adds it to the DrawPad; the
     * result listener tells whether that worked.
     */
    public void setDrawables(LSOAeDrawable[] drawables) {
        // Add every image path before calling this.
        new AeCompositionListener(this).onCompositionsLoaded(drawables);
    }

    public boolean start() {
        return aeDrawPad.startDrawPad();
    }

    /**
     * The output's duration in microseconds.
     */
    long getDuration() {
        return aeDrawPad.getDuration();
    }

    public void release() {
        // After release, start and getDuration throw NullPointerException because aeDrawPad is
        // null. A second release does nothing.
        if (aeDrawPad != null) {
            aeDrawPad.release();
            aeDrawPad = null;
            drawPad = null;
        }
    }
}
