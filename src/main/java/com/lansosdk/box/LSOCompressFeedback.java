/*
 * Relays compression progress and completion to one listener, running it on the Looper thread
 * current at construction, or on the main Looper otherwise; with no Looper the handler is null and
 * both notify methods silently post nothing.
 */
package com.lansosdk.box;

import android.os.Looper;

public class LSOCompressFeedback extends LSOObject {
    OnLanSongSDKCompressListener compressListener;
    private CompressFeedbackHandler handler;

    public LSOCompressFeedback() {
		
		Looper looper;

		if ((looper = Looper.myLooper()) != null) {
		    this.handler = new CompressFeedbackHandler(this, this, looper);
		} else if ((looper = Looper.getMainLooper()) != null) {
		    this.handler = new CompressFeedbackHandler(this, this, looper);
		} else {
			this.handler = null;
		    LSOLog.e("Unable to obtain the thread Looper, may not be able to send listener;");
		}
	}
    
    @Override
	public void release() {
	}
    
    public void setOnLanSongSDKCompressListener(OnLanSongSDKCompressListener listener){
    	synchronized (this) {
    		this.compressListener=listener;
		}
    }
    
    /**
     * Posts the progress to the creating thread (code 310), which calls deliverCompressProgress.
     */
    final void notifyProgress(int current, int total){
    	if(handler!=null){
    		handler.sendMessage(handler.obtainMessage(310, current, total));
    	}
    }

    /**
     * Posts the end of the work (code 311), which calls deliverCompressCompleted.
     */
    final void notifyCompleted(){
    	if(handler!=null){
    		handler.sendMessage(handler.obtainMessage(311));
    	}
    }

    final void deliverCompressProgress(int current, int total){
    	if(compressListener!=null){
    		// current and total come from the message's arg1 and arg2; the third argument is
    		// always 0 here.
    		compressListener.onCompressProgress(current, total, 0);
    	}
    }
    
    final void deliverCompressCompleted(){
    	if(compressListener!=null){
    		compressListener.onCompressCompleted();
    	}
    }
}
