package com.lansosdk.box;

/**
 * Turns a layer's load progress into the prepare percent: n times the step, plus the base progress.
 */
final class SeekHandler implements ProgressCallback
{
    private LSOAexPlayerRender render;
    
    SeekHandler(final LSOAexPlayerRender render) {
        this.render = render;
    }
    
    @Override
    public final boolean onProgress(final int n) {
        // For example n 10, step 0.5 and progress 100 report 105.
        this.render.sendPreparePercent((int)(n * this.render.progressStep) + this.render.progress);
        return false;
    }
}
