/*
 * A Handler on the given Looper that turns messages by their what code into DrawPad callbacks.
 * These cover 64-bit progress and run-time values split across arg1 and arg2, completion calls,
 * and snapshot or output-frame pixel buffers copied into ARGB_8888 Bitmaps. They also cover NV12
 * frame payloads and error codes. Most dispatch goes through a weak reference, and messages are
 * dropped once it is cleared. The output-frame case instead checks its listener on a strongly held
 * pad.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/**
 * DrawPad消息处理Handler
 */
public final class DrawPadMessageHandler extends Handler {

    /**
     * The weak reference is read for every message. If it has been cleared, the message is logged
     * and dropped.
     */
    private final WeakReference<DrawPad> padRef;
    /**
     * A strong reference, used only in the output-frame case to check outFrameListener and
     * outFrameEnabled.
     */
    private DrawPad pad;

    public DrawPadMessageHandler(DrawPad strongPad, DrawPad pad, Looper looper)
    {
        super(looper);
        this.pad=strongPad;
        padRef = new WeakReference<>(pad);
    }

    @Override
    public void handleMessage(Message inputMessage) {

        DrawPad pad = padRef.get();
        if (pad == null) {
            LSOLog.e(" unhandled events. error");
            return;
        }
        obtainMessage();

        switch (inputMessage.what) {
     
            
            case 302:
                // The two ints are recombined with arg1 as the high 32 bits and arg2 as the low 32
                // bits. The mask keeps a negative arg2 from sign-extending into the high half. For
                // example, arg1 = 1 and arg2 = -1 give 0x1FFFFFFFF, which is 8589934591.
                pad.doOnProgress((long) inputMessage.arg1 << 32 | inputMessage.arg2 & 0xffffffffL);
                break;
                
          case 304:
              pad.doOnCompletedListener();
              break;
              
          case 305:
              //获取到截屏图片后回调
              
              ByteBuffer buff=(ByteBuffer)inputMessage.obj;
              // arg1 and arg2 are the width and height. copyPixelsFromBuffer throws if the buffer
              // holds fewer than width × height × 4 bytes.
              final Bitmap srcBitmap=Bitmap.createBitmap(inputMessage.arg1, inputMessage.arg2, Bitmap.Config.ARGB_8888);
              srcBitmap.copyPixelsFromBuffer(buff);

              pad.notifySnapShot(srcBitmap);
              break;
              
          case 309:
              //IntBuffer格式的截屏图片.
              IntBuffer pb =(IntBuffer)inputMessage.obj;
              // Same as the ByteBuffer snapshot case, but the pixels come from an IntBuffer.
              final Bitmap srcBitmap2=Bitmap.createBitmap(inputMessage.arg1, inputMessage.arg2, Bitmap.Config.ARGB_8888);
              srcBitmap2.copyPixelsFromBuffer(pb);

              pad.notifySnapShot(srcBitmap2);
              
              break;

            case 310:
                // The run time is rebuilt from arg1 and arg2 in the same way as the progress
                // value.
                pad.doOnRunTime((long) inputMessage.arg1 << 32 | inputMessage.arg2 & 0xffffffffL);
                break;
              
          case 311:
              // The message obj must be a String. Any other type throws ClassCastException.
              pad.doOnRecordCompletedListener((String)inputMessage.obj);
              break;
              
            case 806:
                EventPayload  payload3S=(EventPayload)inputMessage.obj;
                // The payload carries a raw byte array with its width and height, which are passed
                // through unchanged.
                pad.notifyOutFrameNv12(payload3S.data,payload3S.width,payload3S.height);
                break;
                
                
            case 308:
                // The frame is dropped unless the strong pad has a listener and output frames are
                // enabled. A null payload returns from the method.
                if(this.pad.outFrameListener!=null && this.pad.outFrameEnabled){
                    EventPayload  payload=(EventPayload)inputMessage.obj;
                    if(payload==null)
                        return ;
                    
                    // The byteBuffer is preferred. The intBuffer is used only when no byteBuffer
                    // is set, and if both are null nothing is delivered.
                    if  (payload.byteBuffer!=null) {
                        ByteBuffer pixelBuffer=payload.byteBuffer;
                        final Bitmap frameBitmap=Bitmap.createBitmap(payload.width, payload.height, Bitmap.Config.ARGB_8888);
                        frameBitmap.copyPixelsFromBuffer(pixelBuffer);
                        pad.notifyOutFrame(frameBitmap,payload.frameTime);
    
    
                    }else if (payload.intBuffer!=null) {
                        IntBuffer pixelBuffer=payload.intBuffer;
                        final Bitmap frameBitmap=Bitmap.createBitmap(payload.width, payload.height, Bitmap.Config.ARGB_8888);
                        frameBitmap.copyPixelsFromBuffer(pixelBuffer);
                        pad.notifyOutFrame(frameBitmap,payload.frameTime);
                        
                     }
                }
             
           break;
           
            case 312:
                // arg1 carries the error code.
                pad.notifyError(inputMessage.arg1);
               break;
           
        }
    }
   
}
