/*
 * Turns the decoder's latest output-size RGBA readback into a JPEG file and its YUV buffer into a
 * file, then appends both paths with the current time to the decoder's results. It reads the
 * decoder's fields when it runs, not when it is submitted.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

final class BitmapSaveTask  implements Runnable { 
   private SegmentDecoder converter;
   BitmapSaveTask(SegmentDecoder converter){
     this.converter = converter;
   }

   public final void run() {
     Bitmap bitmap = Bitmap.createBitmap(converter.outputWidth, converter.outputHeight, Bitmap.Config.ARGB_8888);
     bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(converter.readBufferB));
     
     String path = TimeUtil.saveBitmapAsJpeg(bitmap, "");
     String yuv = TimeUtil.writeYuvToFile(converter.yuvBuffer);
     
     converter.results.add(new SegmentFrameInfo(converter, converter.currentTimeUs,path,yuv));
   }
}
