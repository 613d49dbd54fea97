/*
 * Polls the decoder's player by draining output; once a drain returns a non-negative value, it
 * cancels and clears the decoder's ticker so polling stops.
 */
package com.lansosdk.box;

import java.util.TimerTask;

final class TickerTask extends TimerTask {


 private SegmentDecoder converter;
 
 TickerTask( SegmentDecoder converter){
  this.converter = converter;
 }

 @Override
public final void run() {
	 
   if (converter.player.drainOutput() >= 0L){
     if (converter.ticker != null) {
       converter.ticker.cancel();
       converter.ticker = null;
     }
   }
  }
}
