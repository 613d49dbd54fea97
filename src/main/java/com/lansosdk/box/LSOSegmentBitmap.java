/*
 * Renders a single image file through a GL layer on a worker thread and hands the read-back pixels
 * to a listener as a new Bitmap. start() launches run() on a new thread and blocks until the EGL
 * pbuffer is current or the pass fails; run() then draws, reads back, releases GL resources and
 * calls the listener. A lock, a flag and signal()/awaitSignal() form the handshake between caller
 * and worker, and the worker signals at most twice per pass. JPEG and HEIC files are first checked
 * for EXIF rotation and oversize and may be redrawn through FilterBitmapGetter. A static field
 * allows only one instance at a time.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import static android.opengl.GLES20.GL_RGBA;
import static android.opengl.GLES20.GL_UNSIGNED_BYTE;

/**
 * 处理单张图片, 处理后的图片通过OnSegmentBitmapListener回调.
 */

 public class LSOSegmentBitmap implements  Runnable {

    /**
     * Guards signaled; the flag is set and consumed only while holding this lock.
     */
    private final Object lock = new Object();
    private volatile boolean signaled = false;

    private EglCore renderer;

    private IntBuffer pixelBuffer;
    private int scaledWidth=0;
    private int scaledHeight=0;
    private boolean started=false;
    private boolean running=false;
    private PixelReader readBuffer=null;


    private String path;
    /**
     * Only one instance may exist at a time; run() clears it when a pass ends or fails, and start()
     * clears it when no listener is set.
     */
    private static LSOSegmentBitmap instance=null;

    

    /**
     * Throws while another instance is registered; the new instance is registered at once, so one
     * that is never started keeps blocking further calls unless start() runs without a listener.
     */
    public static LSOSegmentBitmap getInstance(Context context,String aPath)throws Exception {
        if(instance!=null){
            LSOLog.e("getInstance error. TLAPISegmentBitmap is running...");
            throw new Exception("getInstance error. TLAPISegmentBitmap is running. :");
        }
        instance =new LSOSegmentBitmap(aPath);
        return instance;
    }

    private LSOSegmentBitmap(String aPath) {
        running=false;
        path=aPath;
    }
    



    /**
     * Ignored once running or for non-positive sizes; when left at 0, run() takes the size from
     * the decoded bitmap, and either way both sides are aligned to 32 before use.
     */
    public void setScaleWH(int w,int h){
        if(w>0 && h>0 && !running){
            scaledWidth=w;
            scaledHeight=h;
        }
    }

    /**
     * 开始运行
     * @return  是否启动成功.
     */
    public  boolean start(){
        // Blocks until the worker's first signal, sent either after the pbuffer is made current or
        // from the exception path; started becomes true only in the first case, so the return
        // value tells which happened.
        if(!running && segmentListener!=null){
            signaled = false;
            Thread thread=new Thread(this);
            thread.start();
            awaitSignal();
        }else if(segmentListener==null && instance==this){
            instance=null;
        }
        return started;
    }

    /**
     * 处理完成,释放资源.
     */
    public void waitForFinish(){
        // Waits for the worker's final signal, sent after the listener has run; run() clears
        // running before that signal, so the following stop() returns without waiting.
        if(running){
            awaitSignal();
        }
        stop();
    }

    public void stop(){
        // run() never reads running, so clearing it does not end the pass early; the wait simply
        // lasts until the worker's next signal.
        if(running){
            running=false;
            awaitSignal();
        }
        running=false;
    }

    public void release(){
        stop();
    }



    public boolean isRunning() {
        return running;
    }

    /**
     * The flag is cleared only after a signal is consumed, so a signal sent before the wait starts
     * is still seen; interrupts are swallowed and waiting continues.
     */
    private void awaitSignal() {
        synchronized (lock) {
            while (!signaled) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    // Ignore.
                }
            }
            signaled = false;
        }
    }

    private void signal() {
        synchronized (lock) {
            signaled = true;
            // Wakes one waiter; the flag stays set until a waiter consumes it in awaitSignal.
            lock.notify();
        }
    }


    /**
     * Filled by readExifOrientation from EXIF tags, or from a full decode when those tags read as
     * 0.
     */
    private int imageWidth;
    private int imageHeight;
    /**
     * May be set by the EXIF fallback decode before run() reaches the decode step; run() decodes
     * the file only if it is still null.
     */
    Bitmap bitmap;
    @Override
    public void run() {
        try {
            // Only the extensions jpg, jpeg and heic (any case) get the rotation and size check;
            // other files go straight to decoding.
            String ext=TimeUtil.getFileExtension(path);
            if("jpg".equalsIgnoreCase(ext) || "JPEG".equalsIgnoreCase(ext)|| "heic".equalsIgnoreCase(ext)){
                int degree= readExifOrientation(path);

                // These locals shadow the fields, so the target size handed to FilterBitmapGetter
                // does not change the size set through setScaleWH.
                int scaledWidth = imageWidth;
                int scaledHeight = imageHeight;
                boolean needchange=false;
                // A 90 or 270 degree turn swaps the sides, e.g. a 4000x3000 EXIF size becomes
                // 3000x4000; 180 keeps the sides but still forces a redraw.
                if (degree==90 || degree==270) { 	//因为图像要旋转所以宽度和高度要变
                    scaledHeight = imageWidth;
                    scaledWidth = imageHeight;
                    needchange=true;
                }else if(degree==180){
                    needchange=true;
                }
                //如果宽高太大,要缩小.
                int size=scaledWidth* scaledHeight; //3750*1440=5400000
                // Above 6150400 pixels the size is refitted with TimeUtil.fitTo1088; the 3750*1440
                // example (5400000) stays under this limit and is left unchanged.
                if(size>6150400){//目前是不支持这么大的
                    Vector2 dst=TimeUtil.fitTo1088(new Vector2(scaledWidth,scaledHeight));
                    scaledWidth = (int) dst.x;
                    scaledHeight = (int) dst.y;
                    needchange=true;
                }
                if(needchange){
                    // The rotation is passed as 360-degree, so 90 becomes 270, and a size-only
                    // redraw with degree 0 passes 360; waitUntilDone blocks this worker until the
                    // getter finishes.
                    FilterBitmapGetter mFilterBitmapGetter=new FilterBitmapGetter(path, 360-degree, scaledWidth,scaledHeight);
                    mFilterBitmapGetter.setCallback(new BitmapSegmentCallback(this));
                    mFilterBitmapGetter.start();
                    mFilterBitmapGetter.waitUntilDone();
                 }
            }

            if(bitmap==null){
                    bitmap=BitmapFactory.decodeFile(path);
                }
            // If either side is odd, both are rounded down to a multiple of 16, e.g. 1001x750
            // becomes 992x736; even sizes are kept as they are, and the old bitmap is recycled
            // only when scaling returned a result.
            if ((bitmap.getWidth() % 2) != 0 || (bitmap.getHeight() % 2) != 0){
                int  w=(bitmap.getWidth()/16)<<4;
                int h=(bitmap.getHeight()/16)<<4;
                Bitmap dstbinmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
                if(dstbinmap !=null){
                    bitmap.recycle();
                }
                bitmap=dstbinmap;
            }

            // From here the fields are used: the setScaleWH size if one was given, otherwise the
            // bitmap's own size.
            if (scaledHeight==0 || scaledWidth==0){
                scaledWidth=bitmap.getWidth();
                scaledHeight=bitmap.getHeight();
            }

            // The aligned size is shared by the pbuffer, the viewport, both read buffers and the
            // output bitmap.
            scaledWidth= TimeUtil.alignTo32(scaledWidth);
            scaledHeight=TimeUtil.alignTo32(scaledHeight);


            renderer= new EglCore();
            renderer.createPbuffer(scaledWidth,scaledHeight);
            renderer.makeCurrent();

            // First signal: the waiting start() returns true from this point, while drawing
            // continues on this thread.
            started=true;
            running=true;
            signal();

            GlViewport.set(scaledWidth, scaledHeight);
            GlViewport.apply();

            readBuffer=new PixelReader(scaledWidth,scaledHeight);
            // One int per RGBA pixel, the size needed for the glReadPixels path.
            pixelBuffer=IntBuffer.allocate(scaledWidth * scaledHeight);

            StillImageLayer layer=new StillImageLayer(bitmap, scaledWidth,scaledHeight, DrawPadUpdateMode.AUTO_FLUSH);
            layer.prepare();
            layer.setScaledValue(scaledWidth, scaledHeight);
            // If clearing fails, nothing is drawn; resources are released and the second signal
            // is still sent.
            boolean ret=LayerShader.isLayerValid(0.0f,0.0f,0.0f,0.0f,6);
            if(ret){
                layer.applyAnimations();
                layer.drawContent();
                layer.markEnded();
                LayerShader.flushLayers();

                Bitmap dstBitmap=null;
                // When HardwareInfo.canUseHardwareCodec() is true the pixels come from
                // PixelReader; otherwise glReadPixels fills pixelBuffer, which is copied into an
                // ARGB_8888 bitmap, and only when a listener is set.
                if(HardwareInfo.canUseHardwareCodec()){
                    dstBitmap=readBitmapFromBuffer();
                }else{
                    if(pixelBuffer!=null && segmentListener!=null){
                        pixelBuffer.position(0);
                        GlUtils.glReadPixels(0, 0, scaledWidth, scaledHeight, GL_RGBA, GL_UNSIGNED_BYTE, pixelBuffer);
                        dstBitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
                        pixelBuffer.position(0);
                        dstBitmap.copyPixelsFromBuffer(pixelBuffer);
                    }
                }
                if(HardwareInfo.canUseHardwareCodec()){
                    dstBitmap=readBitmapFromBuffer();
                }

                // running is cleared and the static slot freed before the listener runs, so the
                // listener, which runs on this worker thread, can already request a new instance.
                running=false;
                layer.release();

                if (renderer != null){
                    renderer.release();
                    renderer = null;
                }
                bitmap.recycle();
                bitmap=null;
                instance =null;
                if(segmentListener!=null){
                    segmentListener.onSegmentBitmap(dstBitmap);
                }
                // Second signal, consumed by waitForFinish or stop.
                signal();
            }else{
                running=false;
                layer.release();
                if (renderer != null){
                    renderer.release();
                    renderer = null;
                }
                bitmap.recycle();
                bitmap=null;
                instance =null;
                signal();
            }
        } catch (Exception e) {
            // Failure still frees the slot and signals once; if it happened before the pbuffer was
            // ready, the waiting start() returns false.
            running=false;
            instance =null;
            signal();
            e.printStackTrace();
            LSOLog.e("BitmapGetFilters run is error!!!",e);
        }
    }

    private OnSegmentBitmapListener segmentListener=null;
    public void setOnSegmentBitmapListener(OnSegmentBitmapListener listener){
        segmentListener=listener;
    }



    /**
     * Returns 90, 180 or 270 from the EXIF orientation tag and 0 for any other value or when EXIF
     * cannot be read; it also sets imageWidth and imageHeight, decoding the whole file into bitmap
     * when the EXIF sizes are 0, and run() reuses that bitmap.
     */
    private int readExifOrientation(String fileName) {
        int ret = 0;
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(fileName);
        } catch (IOException e) {
        }
        if (exif != null) {
            // Missing EXIF size tags leave 0, so the decode below gives the size.
            imageWidth=exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
            imageHeight=exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);

            final int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    ret = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    ret = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    ret = 270;
                    break;
                default:
                    ret = 0;
                    break;
            }
        }

        if (imageWidth == 0 || imageHeight == 0) {
            LSOLog.e("getImageInfoFromExif error. ");
            bitmap=BitmapFactory.decodeFile(fileName);
            imageWidth=bitmap.getWidth();
            imageHeight=bitmap.getHeight();
        }
        return ret;
    }

    /**
     * Maps the PixelReader buffer and copies it into a new ARGB_8888 bitmap of the aligned size;
     * returns null when mapping gives no buffer.
     */
    private Bitmap readBitmapFromBuffer() {
        ByteBuffer buf = readBuffer.mapBuffer();
        if (buf != null) {
            Bitmap dstBitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
            buf.rewind();
            dstBitmap.copyPixelsFromBuffer(buf);
            return dstBitmap;
        }
        return null;
    }

}
