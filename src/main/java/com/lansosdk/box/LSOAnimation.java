/*
 * Draws one animation over a layer's texture within a time window. The constructor reads the
 * source file either as a mask animation or as an Aex json. A mask animation is shared through
 * SourcePool and drawn frame by frame by a FilterRenderer. For an Aex json, its first image body
 * supplies the per-frame position, scale, rotation and opacity for a LayerTransform. Start time
 * and display duration place the window inside the layer, and renderFrame maps the current time to
 * a fraction of that window and then to a frame. GL objects are released on the drawing thread:
 * requestReset only sets a flag that the next renderFrame call acts on.
 */
package com.lansosdk.box;

import com.lansosdk.LanSongAe.loader.AexJsonLoader;
import com.lansosdk.aex.AexComposition;
import com.lansosdk.aex.model.frame.AexFrameParam;
import com.lansosdk.aex.render.AexImageBody;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 动画
 */
public class LSOAnimation extends LSOObject {
    /**
     * Created lazily in renderFrame and recreated whenever the output size changes.
     */
    private  LayerTransform renderer = null;
    private  FilterRenderer maskRenderer = null;

    // 图层的时长.
    private long maxDuration;

    /**
     * Full length of the source animation in microseconds; it is zero when the json fails to load,
     * which makes renderFrame pass its input through.
     */
    private long totalDuration;

    /**
     * Length of the window in which the animation is drawn; it starts as totalDuration and is
     * trimmed to the layer's remaining time.
     */
    private long displayDurationUs;

    // 动画类型; 1 和 2 为入场/出场动画, 2 为出场动画.
    private int animationType = 3;

    /**
     * First image body of the json; null for mask sources, after releaseResources, or when the
     * json has no image bodies.
     */
    private AexImageBody animationData;

    /**
     * Start of the window on the composition timeline, in microseconds.
     */
    private long startTime = 0;

    private long layerStartTime;

    /**
     * Set by requestReset from any thread, and cleared by renderFrame after it releases the
     * renderers.
     */
    private AtomicBoolean resetPending = new AtomicBoolean(false);

    protected LSOAnimation(String srcFilePath, long layer_startTime, long layer_duration, int type) throws Exception {
        synchronized (this) {
            // If the file is missing, the constructor returns normally with totalDuration at zero,
            // so the animation never draws.
            if (FileUtils.fileExist(srcFilePath)) {
                animationType = type;
                // 如果是mask的时候
                if (TimeUtil.fileContainsMask(srcFilePath)) {

                    this.maxDuration = layer_duration;
                    this.layerStartTime = layer_startTime;
                    
                    MaskAnimation mask = null;
                    // Mask sources are shared: an existing pool entry gets an extra reference
                    // instead of a second decoder.
                    if (SourcePool.getInstance().contains(srcFilePath)) {
                        mask = SourcePool.getInstance().get(srcFilePath);
                        mask.retainRef();
                    } else {
                        mask = new MaskAnimation(srcFilePath);
                        if(mask.prepare()) {
                            // 限制使用544x960;
                            int exportWidth=mask.getWidth();
                            int exportHeight=mask.getHeight();
                            
                            // 544 x 960 is 522,240 pixels; a larger mask is only logged and is
                            // still used.
                            if ((exportWidth * exportHeight) > (544 * 960)) {
                                LSOLog.e("遮罩请不要使用大于544x960分辨率. 以免内存过大;");
                            }
                            SourcePool.getInstance().put(srcFilePath, mask);
                        } else {
                            // A mask that fails prepare is not pooled and leads to the exception
                            // below.
                            mask = null;
                        }
                    }

                    if (mask != null) {
                        maskRenderer = new FilterRenderer();
                        maskRenderer.setSource(mask);
                        totalDuration = mask.getDurationUs();
                        displayDurationUs = totalDuration;
                        
                        animationData = null;
                    } else {
                        throw new Exception("LSOAnimation new error. mask not support.");
                    }
                } else {
                    this.maxDuration = layer_duration;
                    this.layerStartTime = layer_startTime;
                    
                    AexComposition composition = AexJsonLoader.loadSync(srcFilePath);   
                    // A json that fails to load gives a zero duration.
                    totalDuration= composition!=null ? composition.getDurationUs() : 0;
                    displayDurationUs = totalDuration;
                    
                    ArrayList<AexImageBody> bodys=null;
                    if(composition!=null){
                        bodys=composition.getImageBodies();
                        if(bodys!=null && bodys.size()>0){
                            animationData=bodys.get(0);
                         }
                     }
                    // The composition is released once its first body has been taken; the body
                    // reference is kept.
                    if(composition!=null){
                        composition.release();
                    }
                }
            }
        }
    }

    /**
     * 设置动画渲染到视频上的开始时间(相对于视频的开始时间);
     * 入场和出场动画不支持设置;
     * 如果超过图层的结束时间, 则使用图层的开始时间.
     */
    public void setStartTimeOfComp(long timeUs) {
        synchronized (this) {
            // Types 1 and 2 keep their start time here; an exit animation's start is set by
            // setDisplayDurationUs instead.
            if ((animationType != 1)&&(animationType!=2)) {
                startTime = timeUs;
                // Example: with a layer starting at 2,000,000 and lasting 5,000,000, any start of
                // 7,000,000 or later falls back to 2,000,000.
                if (startTime >= (layerStartTime + maxDuration)) {
                    startTime = layerStartTime;
                }
            } else {
                LSOLog.e("出场动画和入场动画, 不支持设置开始时间(Start animation and end animation, do not support setting start time)");
            }
        }
    }
    /**
     * 设置动画渲染到视频上的开始时间(相对于视频的开始时间)和图层开始渲染的时间;
     */
    public void setStartTimeOfCompAndLayerStartTime(long compStartTimeUs, long layer_startTimeUs){
        synchronized (this) {
             // Unlike setStartTimeOfComp, this applies to every type and does no clamping.
             layerStartTime = layer_startTimeUs;
             startTime = compStartTimeUs;
        }
    }

    /**
     * 设置动画的开始时间;
     * @param applyStartTime
     */
    protected final void applyStartTime(long applyStartTime) {
        synchronized (this) {
            // Same clamp as setStartTimeOfComp, but applied to every animation type.
            startTime = applyStartTime;
            if (startTime >= (layerStartTime + maxDuration)) {
                startTime = layerStartTime;
            }
        }
    }

    public long getStartTimeOfComp() {
        return startTime;
    }


    /**
     * 设置当前动画在视频上显示的时长, default is Duration.
     * 不能超过图层的时长.
     * @param displayTimeUs
     */
    public void setDisplayDurationUs(long displayTimeUs) {
        synchronized (this) {

            // Zero or negative inputs are logged and ignored.
            if (displayTimeUs > 0) {
                long displayDuration = displayTimeUs;
                if (displayDuration > maxDuration) {
                    displayDuration = maxDuration;
                    LSOLog.w("setDisplayDurationUs error(不能超过图层的时长). layer max duration is :" + maxDuration);
                }
                // An exit animation ends where the layer ends. Example: layer start 1,000,000,
                // maxDuration 4,000,000 and display 1,500,000 give start 3,500,000, ending at
                // 5,000,000.
                if (animationType == 2) {
                    startTime = layerStartTime + maxDuration - displayDuration;// 新的开始时间;
                    displayDurationUs = displayDuration;
                } else {
                    // Other types keep their start time, and the duration is then trimmed to the
                    // time left in the layer.
                    displayDurationUs = displayTimeUs;
                    checkLayerDuration();
                }
            } else {
                LSOLog.e("setDisplayDurationUs error. input is :" + displayTimeUs);
            }
        }
    }

    // 返回当前Layer最大可用的时长;
    public long getMaxDuration() {
        return maxDuration;
    }

    // 获取当前动画显示的时长;
    public long getDisplayDurationUs() {
        return displayDurationUs;
    }

    /**
     * 内部渲染进程使用.
     *
     * @param width     外部创建的纹理的宽度
     * @param height    外部创建的纹理的高度
     * @param inputTextureID  输入的纹理
     * @param currentTime     当前的时间
     * @return  返回渲染后的纹理ID
     */
    protected final int renderFrame(int width, int height, int inputTextureID, long currentTime) {

        // A pending reset is handled first, outside the lock, and the input texture is returned
        // unchanged for that frame.
        if (resetPending.get()) {
            releaseResources();
            resetPending.set(false);
            return inputTextureID;
        }

        if (totalDuration <= 0) {
            return inputTextureID;
        }
        synchronized (this) {

            // Outside the half-open window [startTime, startTime + displayDurationUs), the input
            // texture is returned untouched.
            if (currentTime < startTime || currentTime >= (startTime + displayDurationUs)
                    || displayDurationUs <= 0)
                return inputTextureID;
            // 计算出本动画应该在什么位置;
            float percent = (currentTime - startTime) / (float) displayDurationUs;

            // aex格式
            if (animationData != null) {
                // Example: in a 2,000,000 window, a time 500,000 after the start gives percent
                // 0.25, so 60 total frames map to frame 15; percent stays below 1, so the index
                // stays below totalFrames.
                int currentAexFrame = (int)(percent * animationData.totalFrames);
                AexFrameParam  frameParam = animationData.getFrameParam(currentAexFrame);
                // Frame positions are fractions of the output size, scaled here to pixels.
                float currentX = frameParam.positionX * width;
                float currentY = frameParam.positionY * height;

                if (renderer == null || width != renderer.getWidth()
                        || height!= renderer.getHeight()) {
                    if (renderer != null) {
                        renderer.release();
                        renderer = null;
                    }
                    renderer = new LayerTransform(0, 0, width, height);
                }
                // 渲染到x,y位置;
                renderer.setPosition(currentX, currentY);

                //这里设置缩放
                renderer.setScale(frameParam.scaleX);
                //这里设置旋转角度 
                renderer.setRotation(frameParam.rotation);
                //这里设置透明度;
                renderer.setBrightness(frameParam.opacity);
            
                // Returns the renderer's output texture in place of the input.
                return renderer.draw(inputTextureID);
            }

            // mask格式
            if (maskRenderer != null) {
                // The same fraction is mapped onto the mask's frame count.
                int currentFrame = (int) (percent * maskRenderer.getFrameCount());
                return maskRenderer.drawFrame(inputTextureID, width, height,currentFrame);
            }

            // With neither source, for example after releaseResources, the input passes through.
            return inputTextureID;
        }
    }

    /**
     * 是否已请求释放当前动画的GL资源;
     * @return
     */
    protected final boolean isResetPending() {
        return resetPending.get();
    }


    /**
     * 请求图层释放掉当前动画GL资源; 用于异步调用
     */
    protected final void requestReset() {
        resetPending.set(true);
    }

    /**
     * 删除资源
     */
    protected final void releaseResources() {
        // renderFrame calls this when a reset is pending, so the release happens on the thread
        // that draws.
        if (renderer != null) {
            renderer.release();
            renderer = null;
        }
        if (maskRenderer != null) {
            maskRenderer.release();
            maskRenderer = null;
        }
        // With both renderers and the body cleared, later renderFrame calls return their input.
        animationData = null;
    }
    
    /**
     * 动画的duration不能超过图层的剩余时长;
     */
    private void checkLayerDuration() {
        synchronized (this) {
            // Example: layer start 1,000,000, length 5,000,000 and start 4,000,000 leave
            // 2,000,000; a display duration of 3,000,000 is cut to 2,000,000.
            long startPos = startTime - layerStartTime;
            long duration = maxDuration - startPos;
            if (displayDurationUs > duration) {
                displayDurationUs = duration;
                LSOLog.e("checkDuration:: set duration  error. (特效时长不能大于图层的剩余长度) left:" + duration);
            }
        }
    }
}
