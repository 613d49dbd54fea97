/*
 * Reads frames from a video file paired with an alpha file, through native handles that
 * LayerShader.fox1 returns, and hands them out as Bitmaps or writes them into a caller's
 * IntBuffer. prepare must succeed before any frame is read, and each read method calls it lazily.
 * The handles are shared state, freed by release or finalize.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;


import java.nio.IntBuffer;

public class LanSongGetMVFrame {
    public MediaSource mediaInfo;
    /**
     * A value of zero means no handle is held, and release checks for that.
     */
    private long videoHandle;
    private long alphaHandle;
    private String videoPath;
    private String alphaPath;
    private int frameWidth;
    private int frameHeight;
    /**
     * Holds one frame of frameWidth*frameHeight ints and is refilled in place on each getMVFrame
     * call.
     */
    private IntBuffer pixelBuffer;
    private boolean prepared;
     private long currentFramePts = 0;
     private boolean ended = false;
    public LanSongGetMVFrame(String videoPath, String alphaPath) {
        this.videoPath = videoPath;
        this.alphaPath = alphaPath;
    }

    public boolean prepare(){

        MediaSource infov=new MediaSource(videoPath);
        MediaSource infoa=new MediaSource(alphaPath);
        // Both files must open and contain a video track. Otherwise prepared stays false and no
        // native handle is created.
        if(infov.prepare() && infov.hasVideo() && infoa.prepare() && infoa.hasVideo()){

            videoHandle= LayerShader.fox1(videoPath);
            alphaHandle= LayerShader.fox1(alphaPath);
            frameWidth=infov.vWidth;
            frameHeight=infoa.vHeight;
            pixelBuffer = IntBuffer.allocate(frameWidth * frameHeight);
            prepared=true;
            return true;
        }else{
            prepared=false;

            return false;
        }
    }

    /**
     * 当时间戳为-1的时候,是获得下一帧
     * @param timeus 时间戳
     */
    public Bitmap getMVFrame(long timeus){
        // Preparation is retried on every call until it succeeds. If it still fails, null is
        // returned.
        if(!prepared){
            prepare();
        }
        if(prepared){
            currentFramePts=LayerShader.fox22(videoHandle, alphaHandle, timeus, pixelBuffer.array());
            boolean isLastVideoFrame=LayerShader.fox4(videoHandle);
            // When fox4 reports true, no bitmap is made, ended is set, and null is returned.
            if(!isLastVideoFrame){
                Bitmap bitmap = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
                // copyPixelsFromBuffer reads from the buffer's position, so the position is reset
                // to the start first.
                pixelBuffer.rewind();
                bitmap.copyPixelsFromBuffer(pixelBuffer);
                ended=false;
                return bitmap;
            }else{
                ended=true;
                return  null;
            }
        }
        return null;
    }

    /**
     * Decodes the next frame into the caller's buffer and returns its pts.
     */
    public long readFrame(IntBuffer buffer){
        if(!prepared){
            prepare();
        }
        // The buffer must be array-backed because array() is called. With a null buffer or a
        // failed prepare, the last stored pts is returned unchanged.
        if(prepared && buffer!=null){
            currentFramePts=LayerShader.fox22(videoHandle, alphaHandle, -1, buffer.array());
            ended=LayerShader.fox4(videoHandle);
        }
        return currentFramePts;
    }

    public  Bitmap getMVFrame(){
        return  getMVFrame(-1);
    }

    public long getCurrentFramePts(){
         return  currentFramePts;
    }
    public boolean isEnd(){
         return  ended;
    }

    public void release(){

        // Zeroing each handle makes a repeat call, such as the one from finalize, skip the native
        // free.
        if(videoHandle!=0){
            LayerShader.fox3(videoHandle);
            videoHandle=0;
        }
        if(alphaHandle!=0){
            LayerShader.fox3(alphaHandle);
            alphaHandle=0;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        release();
    }
}
