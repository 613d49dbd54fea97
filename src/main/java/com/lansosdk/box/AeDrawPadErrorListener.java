/*
 * Turns a DrawPad error code into text for the render's errorListener; for example, code 5 becomes
 * "code is:5". Nothing happens when no listener is set.
 */
package com.lansosdk.box;

final class AeDrawPadErrorListener implements onDrawPadErrorListener
{
    private LSOAeExecuteRender aeRender;
    
    AeDrawPadErrorListener(final LSOAeExecuteRender aeRender) {
        this.aeRender = aeRender;
    }
    
    @Override
    public final void onError(final DrawPad drawPad, final int n) {
        if (this.aeRender.errorListener != null) {
            this.aeRender.errorListener.onError("code is:" + String.valueOf(n));
        }
    }
}
