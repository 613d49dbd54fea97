/*
 * Passes DrawPad progress to the render's progressListener with an integer percent of the render
 * duration; for example, 2,500,000 of 10,000,000 gives 25.
 */
package com.lansosdk.box;

final class AeDrawPadProgressListener implements onDrawPadProgressListener
{
    private LSOAeExecuteRender aeRender;
    
    AeDrawPadProgressListener(final LSOAeExecuteRender aeRender) {
        this.aeRender = aeRender;
    }
    
    @Override
    public final void onProgress(final DrawPad drawPad, final long n) {
        if (this.aeRender.progressListener != null) {
            this.aeRender.progressListener.onProgress(n, (int)(n * 100L / this.aeRender.getDuration()));
        }
    }
}
