/*
 * Forwards a DrawPad completion to the render's completedListener. It passes the render's own
 * drawPad field, not the pad given to the callback, and drops the event when no listener is set.
 */
package com.lansosdk.box;

final class AeDrawPadCompletedListener implements onDrawPadCompletedListener
{
    private LSOAeExecuteRender aeRender;
    
    AeDrawPadCompletedListener(final LSOAeExecuteRender aeRender) {
        this.aeRender = aeRender;
    }
    
    @Override
    public final void onCompleted(final DrawPad drawPad) {
        if (this.aeRender.completedListener != null) {
            LSOLog.d("AERenderExecute use drawPad completed.");
            this.aeRender.completedListener.onCompleted(this.aeRender.drawPad);
        }
    }
}
