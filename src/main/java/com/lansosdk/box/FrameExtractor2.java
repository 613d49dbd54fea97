/*
 * Decodes a video on its own thread into an offscreen EGL surface and reads back RGBA pixels.
 * Frames at least 60 ms apart are appended to a temporary cache file, with a FrameRecord holding
 * the timestamp of each. start launches run. getFrameAtTime, called from another thread such as
 * FrameExtractLayer's, finds the first record at or after a time and reads that record's bytes
 * from the file, so frames can be read while extraction is still going. Progress and completion
 * reach the listeners on the decoding thread. cancel stops the loop and makes later reads fail.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class FrameExtractor2 implements Runnable{

    private final Object lock = new Object();//锁
    private volatile boolean signaled = false;//等待
    private AtomicBoolean running=new AtomicBoolean(false);//是否正在运行...
    private AtomicBoolean cancelled=new AtomicBoolean(false);//是否已经取消..
    /**
     * Static, so one flag is shared by every extractor; start clears it and run sets it after the
     * last frame.
     */
    private static AtomicBoolean completed=new AtomicBoolean(false);//是否已经完成..

    private OnProgressListener progressListener;

    private OnCompletedListener completedListener;

    private OnProgressExtractListener progressExtractListener;

    private OnCompletedExtractListener completedExtractListener;

    /**
     * The bitmap layer that shows the frames handed to the extract listeners.
     */
    LSOCamLayer outputLayer;

    private EglCore renderer;

    private int outWidth;//输出宽度
    private int outHeight;//输出高度

    private long frameIntervalUs=40;//每帧间隔多少us的意思
    private long durationUs=0;//时长多少us
    /**
     * Upper bound on lastDecodedPtsUs in the extraction loop. With the unlimited default, only
     * hasFrame or a cancel ends the loop.
     */
    private long startTime=TimeUtil.unlimitedDuration();//解码的最大时间点.
    private long startOffset=0;//开始偏移的.(快进的意思)
    /**
     * Timestamp of the newest decoded frame, or -1 before any; getFrameAtTime refuses times beyond
     * it.
     */
    private long lastDecodedPtsUs=-1;//上次取到的解码时间点

    private DecodeLayer layer;
    private MediaSource sourceInfo;
    private MediaSource mediaInfo;
    private Context context;

    private PixelReader  frameBuffer;//  rgba reader.

    private byte[] frameBytes;

    private byte[] pixelBuffer;//内存

    private CacheFileWriter  fileWriter;//文件写入器
    private String outputPath;//输出文件.

    private  String filePath;//视频文件路径
    /**
     * One entry per frame written to the cache file, in write order, so entry i starts at byte i ×
     * frame size.
     */
    private List<FrameRecord>  frameRecords=new ArrayList<FrameRecord>();
    private  Object  frameLock=new Object();

    private int frameCount=0;//帧数



    public FrameExtractor2(Context c,final MediaSource info) { //获取视频，尺寸，持续时长..
        context=c;
        sourceInfo = info;
        filePath = sourceInfo.filePath;
        mediaInfo=sourceInfo;//保存.
        // frameIntervalUs keeps its default of 40 when the source reports no frame rate.
        if(info.vFrameRate>0){
            frameIntervalUs=info.getFrameIntervalUs();
        }
        durationUs=sourceInfo.getDurationUs();
        // Sources with more pixels than 960 × 540 are first fitted inside 960 × 544, or 544 × 960
        // when portrait.
        if((info.getWidth()* info.getHeight()) >960*540){
            int  maxSide=960,minSdie=544;//在高于960*540时候,做一次宽高约束.
            if(info.getWidth()>info.getHeight()){ //存在可能有时端的视频的.
                maxSide=960; minSdie=544;
            }else{
                maxSide=544; minSdie=960;
            }
            Vector2  xy= TimeUtil.fitSize(info.getWidth(), info.getHeight(),maxSide,minSdie);
            outWidth=(int) xy.x;
            outHeight=(int) xy.y;
            outWidth=outWidth/32;
            outWidth=outWidth<<5;
            outHeight=outHeight/32;
            outHeight=outHeight<<5;
        }else{
            outWidth=info.getWidth();
            outHeight=info.getHeight();
        }
        // Rounds both sides down to a multiple of 32 by dividing and shifting left by 5. For
        // example, a 640 × 360 source under the limit becomes 640 × 352, since 360 / 32 = 11 and
        // 11 << 5 = 352.
        outWidth=outWidth/32;
        outWidth=outWidth<<5;
        outHeight=outHeight/32;
        outHeight=outHeight<<5;

        LSOLog.d("prepare size is :"+outWidth+" x "+outHeight);
    }

    public final void setProgressListener(final OnProgressListener listener) {
        progressListener = listener;
    }

    public final void setCompletedListener(final OnCompletedListener listener) {
        completedListener = listener;
    }

    public final void setProgressListener(final OnProgressExtractListener listener) {
        progressExtractListener = listener;
    }

    public final void setCompletedListener(final OnCompletedExtractListener listener) {
        completedExtractListener = listener;
    }

    /**
     * The frame last read back as a Bitmap, or null when there is none; the first one also makes
     * outputLayer.
     */
    private Bitmap frameBitmap() throws Exception {
        if (frameBytes == null) {
            return null;
        }
        // A fresh Bitmap is made on every call, so each listener receives its own; a failed pixel
        // copy yields null.
        Bitmap bmp = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        if (!TimeUtil.copyPixelsToBitmap(frameBytes, bmp)) {
            return null;
        }
        if (outputLayer == null) {
            outputLayer = new BitmapCamLayer(new BitmapAsset(bmp, false));
        }
        return bmp;
    }
    //每行对齐位, 以像素为单位的.
    public final  int getStride(){
        // Padded row length in pixels, taken as a quarter of alignStride's value for 4-byte RGBA
        // pixels. FrameExtractLayer uses it as its width, so its buffer matches one cached record.
        return PixelReader.alignStride(outWidth)/4;
    }

    public final  int getOutHeight(){
        return  outHeight;
    }

    /**
     * 从视频里获取一帧图像.
     * @param buffer 存储数据的buffer.长度=stride*outHeight每行字节对伍*每列字节对伍
     * @param ptsUs 获取哪一点的图像.
     */
    public final boolean getFrameAtTime(byte[] buffer, long ptsUs){
        // Locks on this, which run never takes, so lookups do not wait for the decode loop; only
        // the file read shares frameLock with the writer.
        synchronized (this) {
            if (cancelled.get()) {
                return false;
            }
            if (ptsUs > lastDecodedPtsUs || frameRecords.isEmpty()) {
                LSOLog.e("get Frame at Time error.  ptsUs: " + ptsUs + " last decode:" + lastDecodedPtsUs);
                return false;
            }else{
               // Picks the first record at or after ptsUs. With records at 100,000 and 166,666 µs,
               // a request for 130,000 reads record 1 at byte offset 1 × buffer.length, so buffer
               // must be exactly one record long. A time after the last record but not after
               // lastDecodedPtsUs matches nothing, and false is returned.
               for(int i=0;i<frameRecords.size();i++){
                   if(frameRecords.get(i).ptsUs >= ptsUs) {
                       int off =i * buffer.length;
                       synchronized (frameLock) {
                           TimeUtil.readFile(outputPath,buffer,off);
                       }
                       return true;
                   }
               }
            }
            LSOLog.e("--getFrameAtTime error. ------:");
            return false;
        }
    }

    public final void start(){
        // Clears the shared completed flag and runs the extraction on a new thread; each call
        // starts another thread.
        completed.set(false);
        new Thread(this).start();
    }

    public final  long getDurationUs(){
        return durationUs;
    }


    private void signal() {
        synchronized (lock) {
            signaled = true;
            lock.notify();
        }
    }

    public final void cancel(){
        if(!running.get()){//如果没开始运行, 则设置为不存在了.
            TaskExecutor.getInstance().logAsync(outputPath);
            outputPath = null;
        }
        // Clearing running ends the decode loop at its next check, and cancelled makes every later
        // getFrameAtTime return false.
        running.set(false);
        cancelled.set(true);

        TaskExecutor.getInstance().logAsync(outputPath);
    }

    @Override
    public final void run() {
        try {
            renderer = new EglCore();
            // The pbuffer matches the output size, so rendering and readback need no window.
            renderer.createPbuffer(outWidth, outHeight);
            renderer.makeCurrent();

            // A cancel that arrived before this point keeps the loop from running at all.
            running.set(!cancelled.get());

            signal();//发送信号.

            GlViewport.set(outWidth, outHeight);
            GlUtils.clearColor(0.0f, 0.0f, 0.0f, 0.0f);//黑色.
            GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);

            LayerShader.init();

            layer = new DecodeLayer(mediaInfo,context);
            layer.setCompAndViewSize(outWidth, outHeight,outWidth,outHeight);
            // Must run here with the pbuffer current, since it initializes the decoder and the
            // layer's framebuffer. It sets FILL_COMPOSITION, which the next line replaces with
            // CROP_FILL_COMPOSITION.
            layer.initTransform();

            layer.setScaleType(LSOScaleType.CROP_FILL_COMPOSITION);
            layer.setGreenMattingLevel(80);

            long lastFramePtsUs=0;
            boolean firstFrame=true;

            frameRecords.clear();
            frameCount=0;
            // Runs until cancelled, until hasFrame reports true, or until past startTime. Each
            // pass either renders and caches a frame or, when nothing was decoded, updates the
            // time and sleeps 5 ms.
            while (running.get() && !layer.hasFrame() && lastDecodedPtsUs<=startTime ) {
                if(layer.advanceFrame()){
                    GlViewport.set(outWidth, outHeight);
                    LayerShader.isLayerValid( 0f, 0f, 0f, 0f,6);
                    //获取当前视频播放的时间戳.
                    long ptsUs = layer.getCurTimeUs();
                    if(ptsUs>=0){
                        lastDecodedPtsUs= ptsUs;
                    }

                    // A frame is kept only when it is at least 60,000 µs after the last kept one,
                    // when it is at time 0, or when hasFrame is true. At 30 fps, 0 is kept, 33,333
                    // skipped, 66,666 kept, 100,000 skipped and 133,333 kept, so about every other
                    // frame is cached.
                    if(lastDecodedPtsUs < lastFramePtsUs+1000*60 && lastDecodedPtsUs !=0 && !layer.hasFrame()){
                       continue;
                    }else{
                        lastFramePtsUs=lastDecodedPtsUs;
                    }
                    layer.applyTransform();
                    //----------------------
                    GlViewport.set(outWidth, outHeight);
                    GlViewport.apply();
                    GlUtils.clearColor(0.0f, 0.0f, 0.0f, 0.0f);//黑色.
                    GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);

                    layer.beginRender();
                    layer.refreshTexture();
                    layer.endRender();

                    LayerShader.flushLayers();

                    // For example, 1,500,000 of 3,000,000 µs gives 50. A zero durationUs throws
                    // ArithmeticException, which ends extraction through the catch block.
                    int progress=(int) (lastDecodedPtsUs*100/durationUs);
                    if(progressListener!=null){
                        progressListener.onProgress(lastDecodedPtsUs,progress);
                    }
                    //----------------------------
                    if (frameBuffer == null){
                        frameBuffer = new PixelReader(outWidth, outHeight);
                        frameBytes=new byte[frameBuffer.getStride() *outHeight];//长度要准确.要考虑到后面补零的模数.

                        outputPath = FileUtils.createTempPath(".ls");
                        FileUtils.deleteFile(outputPath);
                        fileWriter=new CacheFileWriter(outputPath);
                    }
                    if(frameBuffer.readPixels(frameBytes)){
                        // The first frame read back is never cached or reported. From the second
                        // on, each frame is appended to the file together with a record of its
                        // time and index.
                        if(!firstFrame){
                            synchronized (frameLock) {
                                // pixelBuffer receives a copy of the first cached frame only.
                                if (pixelBuffer == null) {
                                    pixelBuffer = new byte[(frameBuffer.getStride() * outHeight)];
                                    TimeUtil.safeArrayCopy(frameBytes,  0,pixelBuffer, 0, pixelBuffer.length);
                                }
                                frameRecords.add(new FrameRecord(this, lastDecodedPtsUs, frameCount));
                                frameCount++;
                                fileWriter.write(frameBytes);
                            }
                            if(progressExtractListener!=null){
                                // Runs on the decoding thread with a new Bitmap each time; the
                                // first call also builds outputLayer.
                                progressExtractListener.onProgress(frameBitmap());
                            }
                        }
                        firstFrame = false;
                    }
                }else{
                    //获取当前视频播放的时间戳.
                    long ptsUs=layer.getCurTimeUs();
                    if(ptsUs>=0){
                        lastDecodedPtsUs= ptsUs;
                    }
                    TimeUtil.sleepMillis(5);
                }

            }//end while.
            // After the loop, including after a cancel, the framebuffer is read back once more and
            // cached under the last decoded time.
            if (frameBuffer != null && frameBuffer.readPixels(frameBytes)) {
               synchronized (frameLock) {
                   frameRecords.add(new FrameRecord(this, lastDecodedPtsUs, frameCount));
                   frameCount++;
                   fileWriter.write(frameBytes);
               }
            }
            completed.set(true);
            if(completedExtractListener!=null){
                completedExtractListener.onCompleted(frameBitmap());
            }
        } catch (Exception e) {
            // The extract listener gets the error, while the finally block still closes the file
            // and reports outputPath to completedListener.
            LSOLog.e("convert frame run is error!!!", e);
            e.printStackTrace();
            if(completedExtractListener!=null){
                completedExtractListener.onError(LSOError.LSOEXTRACTOR_ERROR, e.toString());
            }
            LayerShader.shutdown();
            TimeUtil.sleepMillis(20);
        } finally {
            // Cleanup order: shut down the shaders, release the layer while the EGL context still
            // exists, close the cache file, then release EGL.
            if (layer != null) {
                layer.getCurTimeUs();
            }
            LayerShader.shutdown();
            if (layer != null) {
                layer.releaseResources();
            }

            if (fileWriter != null) {
                fileWriter.close();
                fileWriter = null;
            }
            if (renderer != null) {
                renderer.release();
                renderer = null;
            }
            running.set(false);

            // completedListener hears from every run, failed or not, and receives null when no
            // frame was ever rendered.
            if(completedListener!=null){
                completedListener.onCompleted(outputPath);
            }

            // Wakes a waiter on lock, now with running false.
            signal();//发送信号.
        }
    }
}
