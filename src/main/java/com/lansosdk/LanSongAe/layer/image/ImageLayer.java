/*
 * Supplies and draws the picture for one image layer of an AE animation. The picture comes from
 * one of several sources: a bitmap passed in directly, a BitmapAsset loaded from a path, a video
 * decoder, or a frame-sequence source. draw() does all the work in order: it fills the bitmap
 * lazily from whichever source is set, and advances a shared microsecond clock by one frame per
 * call for the video and sequence sources. It then lets the listener replace the bitmap, swaps in
 * the grayscale/blur result once the background runnable has produced it, applies the rotated
 * effect when it is enabled, and paints the result scaled by ScaleUtils. release() and stop() free
 * the sources, and stop() also ends any wait for a video frame.
 */
package com.lansosdk.LanSongAe.layer.image;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.lansosdk.LanSongAe.AeDrawable;
import com.lansosdk.LanSongAe.OnLSOAeImageLayerListener;
import com.lansosdk.LanSongAe.VideoBitmapTask;
import com.lansosdk.LanSongAe.loader.AexJsonLoader;
import com.lansosdk.LanSongAe.utils.ScaleUtils;
import com.lansosdk.LanSongFilter.LanSongGaussianBlurFilter;
import com.lansosdk.LanSongFilter.LanSongGrayscaleFilter;
import com.lansosdk.box.AeDecoder;
import com.lansosdk.box.BitmapAsset;
import com.lansosdk.box.CompositionObject;
import com.lansosdk.box.LSOLog;
import com.lansosdk.box.MediaSource;
import com.lansosdk.box.TimeUtil;
import com.lansosdk.box.OneBitmapBlurRunnable;
import com.lansosdk.box.RotatedBitmapRenderer;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A layer that displays an image.
 */
public final class ImageLayer extends BaseLayer {
    /**
     * Bitmap filtering keeps the picture smooth when dstRect scales it in draw().
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * srcRect and dstRect are reused on every draw call instead of being allocated per frame.
     */
    private final Rect srcRect = new Rect();
    private final Rect dstRect = new Rect();
    private Bitmap bitmap;
    private BitmapAsset jsonSource;
    /**
     * When true, a bitmap loaded from jsonSource is scale-cropped to the layer size before use;
     * loadSource sets it.
     */
    private boolean useSoftwareResize =true;
    private MediaSource imageSource; //其他的各种输入源.
    private long timestamp = 0;
    private String imageId = null;

    private OneBitmapBlurRunnable blurRunnable = null; //模糊的后台执行器.
    private float blurValue = 0; // 模糊效果的值,默认0表示不模糊.
    /**
     * Set once the filtered bitmap has replaced the source, so draw() swaps it in only once;
     * release() clears it.
     */
    private boolean blurApplied = false; //是否已经进行了模糊处理.

    private boolean grayscale = false; // 灰度效果.

    private VideoBitmapTask layerSource;
    private AeDecoder frameDecoder;


    private CompositionObject frameSourceFx;

    /**
     * Playback position in microseconds for the video and sequence sources. It is advanced by
     * frameDurationMicros on each draw and zeroed by reset() and by each new source.
     */
    private long currentTimeMicros;

    /**
     * The constructor overwrites this with the real per-frame duration.
     */
    private long frameDurationMicros = 40L;//微秒.
    /**
     * stop() clears this so the frame wait loop in draw() gives up early.
     */
    private AtomicBoolean running = new AtomicBoolean(false);

    //序列帧需要用到的数据.
    private byte[] yuvBuffer;
    /**
     * Always ends up holding RGBA pixels that are copied into the bitmap; for YUV sources it is
     * the conversion target.
     */
    private byte[] rgbaBuffer;
    private int frameWidth;
    private int frameHeight;
    private boolean isRgbaFrame; // 是否是RGBA排列.

    private OnLSOAeImageLayerListener listener = null;
    private int drawCount = 0;

    /**
     * Counts draws skipped because no source is set; only every 70th one is logged.
     */
    private int skippedDrawCount = 0;

    //缓存特效的源图片;
    private Bitmap cachedBitmap = null;
    /**
     * lsoAeEffectRender creates this on first use, sized to the first source bitmap, and reuses it
     * afterwards.
     */
    private RotatedBitmapRenderer renderer = null;

//  构造函数.
    ImageLayer(AeDrawable lottieDrawable, Layer layerModel) {
        super(lottieDrawable, layerModel);
        imageId = layerModel.getRefId();
        blurApplied = false;

        // For example, a 25 fps animation gives 1,000,000 / 25 = 40,000 microseconds per frame.
        frameDurationMicros = (long) (1000 * 1000f / lottieDrawable.getFrameRate());

        //获取模糊的数据.
        if(layerModel.effects!=null && layerModel.effects.size()<=1 && layerModel.effects.size()==1 ){
             // Only a layer with exactly one effect is read as blur. Values above 30 are cut to
             // 80% and then capped at 50: 40 becomes 32, 70 becomes 56 and then 50, and 30 stays
             // 30.
             float assetBlurValue =layerModel.effects.get(0).value;
             blurValue = assetBlurValue;
                if(blurValue> 30){
                    blurValue =blurValue *0.8f;
                }
                if(blurValue>50){
                    blurValue=50;
                }
                LSOLog.e("blur value : "+assetBlurValue +" trueBlurValue:"+blurValue);

            }
        grayscale = layerModel.grayscale; //灰度.
    }

    protected void setName(String name) {
        this.name = name;
    }

    private String name;
    public String getName(){
        return  name;
    }
    /**
     * 如果ID为空, 从图层数据中获取.
     */
    public String getImageId(){
        if(imageId ==null) {
           imageId =  layerModel.getRefId();
        }
        return  imageId;
    }

    /**
     * 是否有高斯模糊或者灰度效果.
     */
    private boolean hasEffect(){
        return blurValue >0 || grayscale;
    }


    /**
     * Starts the grayscale/blur pass on a background runnable at most once; later bitmaps do not
     * restart it until release() clears blurRunnable. When both effects are set, grayscale is
     * applied before blur.
     */
    private void startBlur(Bitmap source){
        if( hasEffect() && blurRunnable ==null && source !=null ){
            ArrayList renders =new ArrayList<>();

            if(grayscale){ //加载灰色滤镜.
                 LanSongGrayscaleFilter grayFilter =new LanSongGrayscaleFilter();
                 renders.add(grayFilter);
            }

            if(blurValue>0){ //如果有模糊, 加载模糊滤镜.
                LanSongGaussianBlurFilter blurFilter =new LanSongGaussianBlurFilter();
                blurFilter.setBlurFactor(blurValue);//根据AE图层的模糊效果,传入.
                renders.add(blurFilter);
            }

            blurRunnable =new OneBitmapBlurRunnable(source, renders);
            blurRunnable.start();
        }
    }

    /**
     * 设置参与AE动画制作的图片对象.
     * 后期如果更新图片,可以调用次函数来更新其中的参与AE动画制作的图片.
     */
    public void setBitmap(Bitmap newImageBitmap){

        // A null argument keeps the current bitmap but still tries to start the filter pass on it.
        if(newImageBitmap !=null){
            bitmap =newImageBitmap;
            imageSource=null;
        }
        startBlur(bitmap); //开启模糊.
    }

    public void loadSource(String assets, boolean scaleBitmap) {
        try {
            // The asset's bitmap is read later, in draw(), only while bitmap is null or recycled;
            // clearing bitmap here forces that reload.
            jsonSource = new BitmapAsset(assets);
            bitmap = null; //直接设置为空.因为BitmapAsset里面有本地的Bitmap
            imageSource = null; //释放其他资源.

            useSoftwareResize = scaleBitmap;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getLayerWidth(){
        return  layerWidth;
    }

    public int getLayerHeight(){
        return  layerHeight;
    }

    public void reset(){
        drawCount =0;
        currentTimeMicros =0;
    }

    /**
     * 如果要在这个layer draw的时候,后台不断请求更新VideoPicture..
     */
    public boolean setVideoSource(VideoBitmapTask frameUpdate){
        frameDecoder =null;

        // Releases the previous video task before taking the new one. Returns false when the new
        // task has no decoder, in which case draw() skips the video path.
        if(layerSource !=null){
            layerSource.release();
        }
        layerSource =null;

        layerSource =frameUpdate;
        frameDecoder =layerSource.getDecoder();
        //重置时间戳
        currentTimeMicros =0;

        if (frameDecoder !=null){
            return  true;
        }else {
            return false;
        }
    }

    /**
     * 设置序列帧的数据源.
     */
    public boolean setCompositionSource(CompositionObject src){
        frameDecoder =null;

        if(layerSource !=null){
            layerSource.release();
        }

        frameSourceFx =src;
        currentTimeMicros =0;

        // isReady() selects RGBA frames; otherwise a YUV buffer of width*height*3/2 bytes is also
        // allocated. deleteFiles() is used as the width. For example, 720x1280 needs 3,686,400
        // RGBA bytes and 1,382,400 YUV bytes, plus a matching ARGB_8888 bitmap.
        isRgbaFrame =frameSourceFx.isReady();
        rgbaBuffer =new byte[frameSourceFx.deleteFiles()*frameSourceFx.getHeight() *4];
        if( !isRgbaFrame ){
            yuvBuffer =new byte[frameSourceFx.deleteFiles()*frameSourceFx.getHeight() *3/2];
        }

        frameWidth = frameSourceFx.deleteFiles();
        frameHeight =frameSourceFx.getHeight();
        bitmap =Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
        return  true;
    }

    public void setListener(OnLSOAeImageLayerListener l_) {
        listener =l_;
    }

    @Override
    public void draw(Canvas canvas, Matrix parentMatrix, int parentAlpha) {
        // With no source at all, nothing is drawn, and the skip is logged on the 1st, 71st, 141st
        // and later calls.
        if(bitmap ==null && jsonSource==null &&frameDecoder ==null && frameSourceFx ==null ){   //连源都没有.
            if(skippedDrawCount % 70==0 ) {   //防止log刷屏.
                LSOLog.e("Ae Json image not call updateXXX. bitmap ==null."+"image id:"+imageId+" draw times:"+skippedDrawCount);
            }
            skippedDrawCount++;
            return ; //防止单独的图片(非updateXXX函数更新,)
        }

        //有jsonSource
        if(   ( bitmap ==null||bitmap.isRecycled()) && jsonSource !=null){
            // Runs only when no usable bitmap exists, so the asset is decoded and scaled once and
            // then reused until it is recycled.
            Bitmap original = jsonSource.getBitmap(); //得到MEDIA中的bitmap.
            Bitmap bti = original;
            if(useSoftwareResize){  //使用宽高缩放处理.
                bti = TimeUtil.scaleCropBitmap(original, layerWidth, layerHeight);
                if(bti==null){   // 如果为空,那么就用原始的.
                    bti =original;
                }
            }

            if (bti != null) {
                bitmap =bti;
                // The asset's own copy is recycled only when scaling produced a new bitmap;
                // otherwise that copy is the one now being drawn.
                if( ! original.equals(bitmap) ){ //如果相等(堆内存同一个),就不释放了.
                    jsonSource.recycleBitmap();
                }
                //处理完后,开启模糊.
                startBlur(bitmap);
            }
        }

        // 如果和视频画面同步, 而不是只有一帧静态图片.
        if(layerSource !=null &&frameDecoder!=null){
            //采样.
            frameDecoder.start();
            // Lets the wait loop below block until stop() clears this flag.
            running.set(true);


            // The first call only takes the bitmap from the decoder; the clock starts advancing on
            // the next call.
            if(bitmap==null){
                bitmap =frameDecoder.getFrame();
            }else{

                int retryCount=0;
                AeDecoder decoder =frameDecoder;
                // Waits for the frame at the current time. Each failed feedFrame sleeps 10 ms, and
                // the loop gives up after 300 tries (about 3 s), when stop() clears running, or
                // once the time is past the end of the video.
                while ( decoder !=null && !decoder.isPastEnd(currentTimeMicros) ){
                    if (decoder.feedFrame(bitmap, currentTimeMicros)){
                        break;
                    }else {
                        if ( !running.get() || retryCount>=300) {
                          break;
                        }else{
                            TimeUtil.sleepMillis(10);
                        }
                    }
                    retryCount++;
                }

                // Exactly one frame of time is added per draw call, regardless of the real elapsed
                // time.
                currentTimeMicros+=frameDurationMicros;
            }
        }else if( frameSourceFx !=null ){  //是序列帧.
                decodeFrame(bitmap,currentTimeMicros);
                currentTimeMicros+=frameDurationMicros;
        }

        if(listener!=null){
            // The listener may hand back a replacement bitmap; returning null or the same bitmap
            // keeps the current one.
            Bitmap newBitmap =listener.onLSOAeImageLayerProcess(getImageId(),getLayerInfo(), bitmap , 0);
            if(newBitmap !=null && !newBitmap.equals(bitmap)){
                if(bitmap !=null){
                    bitmap =null;//设置废弃掉.
                }
                bitmap =newBitmap;
            }
        }

        //如果有模糊效果.
        if( hasEffect()  && !blurApplied  && blurRunnable!=null){
            // The filtered bitmap is polled on each draw until it is ready. If its size differs
            // from the source, it is scaled back with bilinear filtering and the intermediate
            // bitmap is recycled.
            Bitmap bitmap2 =blurRunnable.getRenderBitmap();
            if(bitmap2!=null){
                if(bitmap2.getWidth()==bitmap.getWidth() && bitmap2.getHeight()==bitmap.getHeight()){
                    blurApplied =true;
                    bitmap =bitmap2;
                }else{  //如果高斯模糊导致尺寸变化, 用双线性插值.
                    Bitmap bitmap3 =Bitmap.createScaledBitmap(bitmap2, bitmap.getWidth(), bitmap.getHeight(),true);
                    if(bitmap3 !=null){
                        bitmap2.recycle();
                        blurApplied =true;
                        bitmap =bitmap3;
                    }
                }
            }else{
                LSOLog.e("ImageAelayer : Ae restore image EF error.  GPURender return null ");
            }

        }
        // This check also catches a listener or filter that left no drawable bitmap.
        if(bitmap ==null||bitmap.isRecycled() ) {
            LSOLog.e("image Layer draw error.  drawBitmap ==null "+"image id:"+layerId+" image Name:"+name);
            return ;
        }
        if (effectConfig.isEnabled()){
            // The first bitmap seen is kept as the effect input, so each frame's effect is
            // rendered from that source rather than from the previous effect output.
            if (cachedBitmap==null||cachedBitmap.isRecycled()){
                cachedBitmap = bitmap;
            }
            Bitmap effectBitmap = getAeEffectBitmap(cachedBitmap,
                    effectConfig.getRotatedAngle(),
                    effectConfig.getShineAngle(),
                    effectConfig.getLightLength());
            if (effectBitmap != null) {
                bitmap = effectBitmap;
            }
        }

        // The destination size is the bitmap size times the global scale; for example, 500x400 at
        // 0.5 draws into 250x200 before parentMatrix applies.
        float scale =ScaleUtils.getScale();
        paint.setAlpha(parentAlpha);
        canvas.save();
        canvas.concat(parentMatrix);
        srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        dstRect.set(0, 0,(int)( bitmap.getWidth()*scale), (int)(bitmap.getHeight()*scale));
        canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
        canvas.restore();
    }

    /**
     * Creates and starts the renderer on the first call, sized to that first source; later calls
     * only submit new parameters to the same renderer.
     */
    private RotatedBitmapRenderer lsoAeEffectRender(Bitmap sourceBitmap,float rotatedAngle,float shineAngle,float lightLength){
        if (renderer==null){
            renderer=new RotatedBitmapRenderer(sourceBitmap.getWidth(), sourceBitmap.getHeight());
            renderer.submit(sourceBitmap, rotatedAngle, shineAngle, lightLength);
            renderer.start();
        } else {
            renderer.submit(sourceBitmap, rotatedAngle, shineAngle, lightLength);
        }
        return renderer;
    }

    private Bitmap getAeEffectBitmap(Bitmap sourceBitmap,
                                     float rotatedAngle,
                                     float shineAngle,
                                     float lightLength){
        // Falls back to the asset's bitmap when the cached source is gone; awaitResult blocks the
        // drawing thread until the renderer answers.
        if (sourceBitmap==null||sourceBitmap.isRecycled()){
            sourceBitmap = jsonSource.getBitmap();
        }
        RotatedBitmapRenderer renderer_ = lsoAeEffectRender(sourceBitmap, rotatedAngle, shineAngle, lightLength);
        return renderer_.awaitResult();
    }

    @Override
    public void getBounds(RectF outBounds, Matrix parentMatrix) {
        super.getBounds(outBounds, parentMatrix);

        if (bitmap != null) {
            // Right and bottom are clipped to the bitmap size before layerMatrix maps the box.
            float w = Math.min(outBounds.right, bitmap.getWidth());
            float h = Math.min(outBounds.bottom, bitmap.getHeight());

            outBounds.set(outBounds.left, outBounds.top, w, h);
            layerMatrix.mapRect(outBounds);
        }
    }

    @Override
    public void release(){
        // The bitmap is recycled here only for asset-loaded layers; a bitmap passed to setBitmap
        // is not recycled.
        if(jsonSource !=null){
            if (bitmap !=null && !bitmap.isRecycled()){
                bitmap.recycle();
                bitmap=null;
            }

            jsonSource.recycleBitmap(); //释放掉原有的图片.  释放掉json的数据.
            jsonSource =null;
        }

        if(blurRunnable!=null){
            blurRunnable.release();
            blurRunnable =null;
        }

        if (renderer!=null){
            renderer.stop();
            renderer=null;
        }

        frameDecoder =null;
        if( layerSource !=null ){
            layerSource.release();
        }
        layerSource =null;

        if(frameSourceFx !=null ){
            frameSourceFx.release();
            frameSourceFx =null;
        }
        // Cleared so that a later filter pass is swapped in again.
        blurApplied =false;
    }

    public void stop(){
        release();
        running.set(false);//结束等待帧的循环.
    }

    private void decodeFrame(Bitmap outBitmap,long timestamp){
            //yuv或rgba, 视编码最初的数据源.
            int repeatCount = 0;
            // Pulls the frame at timestamp into the YUV or RGBA buffer. While pushFrame fails and
            // hasFrameAt reports no frame, it retries up to 20 more times, 10 ms apart (about 200
            // ms). A failure is only logged, and whatever is in the buffer is still copied.
            byte[] byteBuffer = yuvBuffer;
            if (isRgbaFrame) {
                byteBuffer = rgbaBuffer;
            }
            boolean time_=frameSourceFx.pushFrame(byteBuffer,timestamp);
            //返回true表示成功.

            while (!time_
                    && repeatCount < 20
                    && !frameSourceFx.hasFrameAt(timestamp)
            ){
                 time_=frameSourceFx.pushFrame(byteBuffer,timestamp);
                 TimeUtil.sleepMillis(10);
                 repeatCount++;
            }
            if (!time_){
                LSOLog.e("LSOAECompositionLayer get frame data error. repeat: "+repeatCount);
            }

            // YUV frames are converted with a row stride of width*4 bytes (2,880 for a 720-wide
            // frame); both formats then end up copied from rgbaBuffer into outBitmap.
            if(!isRgbaFrame) {
                //转换成RGBA支持透明.
                AexJsonLoader.yuvToRgba(yuvBuffer, frameWidth, rgbaBuffer, frameWidth << 2, frameWidth, frameHeight);
                TimeUtil.copyPixelsToBitmap(rgbaBuffer, outBitmap);
            }else{
                TimeUtil.copyPixelsToBitmap(rgbaBuffer, outBitmap);
            }
    }
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // release() nulls each field it frees, so calling it again after stop() does no double
        // release.
        release();
        LSOLog.d("Image layer Json  finalize...");
    }

}
