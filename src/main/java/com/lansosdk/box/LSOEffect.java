/*
 * Applies one animated effect, loaded from a JSON file, to a video texture within a time window on
 * the composition. The constructor takes one of two paths. Files containing the text Mask get a
 * MaskAnimation shared through SourcePool with reference counting and drawn by a FilterRenderer.
 * Other files load a composition whose first image body supplies per-frame position, rotation and
 * opacity for a LayerTransform. renderFrame maps composition time to a looping fraction of the
 * animation and draws with whichever path is set. requestReset lets another thread ask for the
 * renderer objects to be released on the next renderFrame.
 */
package com.lansosdk.box;

import com.lansosdk.LanSongAe.loader.AexJsonLoader;
import com.lansosdk.aex.AexComposition;
import com.lansosdk.aex.render.AexImageBody;
import com.lansosdk.aex.model.frame.AexFrameParam;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class LSOEffect extends LSOObject {

    private FilterRenderer maskRenderer = null;
    private MaskAnimation maskAnimation = null;

    /**
     * setStartTimeOfComp and setDisplayDurationUs clamp against layerStartUs + layerDurationUs,
     * the end of the layer window.
     */
    private long layerDurationUs;       // 特效在图层上的显示时长
    private long layerStartUs;          // 特效在图层上的开始时间

    private long animationDurationUs;   //特效动画的原始时长, 在加载的时候获取;
    private long displayDurationUs;     //当前设置的显示时长, 默认在加载的时候获取.
    private long startTimeOfComp = 0;           //当前设置的在Comp中的开始时间.
    /**
     * Atomic so that a reset requested on one thread is seen by renderFrame on another.
     */
    private AtomicBoolean needsReset=new AtomicBoolean(false);

    /** 创建一个视频特效对象
     * @param jsonPath 特效JSON文件路径
     * @param layerStartUs 特效在图层上的开始时间
     * @param layerDurationUs 特效在图层上的显示时长
     * @throws Exception 文件不存在时抛出异常
     */
    public LSOEffect(String jsonPath,long layerStartUs, long layerDurationUs) throws Exception{
        // A missing file ends construction with an exception.
        if (FileUtils.fileExist(jsonPath)) {
            this.layerDurationUs = layerDurationUs;
            this.layerStartUs = layerStartUs;
            if(containsMask(jsonPath)){
                MaskAnimation maskAnim=null;
                // A pooled mask gains a reference; a new one is put in the pool only after prepare
                // succeeds.
                if(SourcePool.getInstance().contains(jsonPath)){
                    maskAnim=SourcePool.getInstance().get(jsonPath);
                    maskAnim.retainRef();
                }else{
                    maskAnim=new MaskAnimation(jsonPath);
                    if(maskAnim.prepare()){
                        // 522240 is 544 x 960 pixels; a larger mask is only logged and still used.
                        if(maskAnim.getWidth()*maskAnim.getHeight() > 522240){
                            LSOLog.e("遮罩请不要使用大于544x960分辨率. 以免内存过大;");
                        }
                        SourcePool.getInstance().put(jsonPath,maskAnim);
                    }else{
                        // With no mask, animationDurationUs stays 0 and renderFrame returns the
                        // input texture unchanged.
                        maskAnim=null;
                    }
                }
                if(maskAnim!=null){
                   maskRenderer=new FilterRenderer();
                   maskRenderer.setSource(maskAnim);
                   maskAnimation=maskAnim;
                   animationDurationUs=maskAnim.getDurationUs();
                   displayDurationUs=animationDurationUs;
                }
                // Returning here keeps mask files off the composition path below.
                return;
            }
            this.layerDurationUs = layerDurationUs;
            this.layerStartUs = layerStartUs;
            AexComposition result=AexJsonLoader.loadSync(jsonPath);
            animationDurationUs= result.getDurationUs();
            displayDurationUs= animationDurationUs;
            if(result!=null){
                ArrayList<AexImageBody> images=result.getImageBodies();
                if(images!=null && images.size() > 0){
                    // Only the first image body drives the transform; any others are ignored.
                    aexLayer=images.get(0);
                }
            }
            // The composition is released after its duration and image body have been taken.
            result.release();

        }else{
            throw  new Exception("json path is not exist. jsonPath : "+jsonPath);
        }
    }

    /** 设置特效在编辑容器上的开始时间. 如果设置的时间超过了特效在图层上的结束时间, 开始时间则会被设置为特效在图层上的开始时间
     * @param startUs 微妙
     */
    public void setStartTimeOfComp(long startUs) {
        startTimeOfComp = startUs;
        // Example: layerStartUs 1_000_000 and layerDurationUs 3_000_000 put the end at 4_000_000,
        // so a start of 5_000_000 falls back to 1_000_000.
        if (startTimeOfComp >= layerStartUs + layerDurationUs)
            startTimeOfComp =layerStartUs;
    }
    public void setStartTimeOfCompAndLayerStartTime(long startUs , long layerStartTime){
        // Neither value is checked against the layer window here.
        this.layerStartUs=layerStartTime;
        startTimeOfComp =startUs;
    }

    /**获取特效在编辑容器上的开始时间
     * @return 特效在编辑容器上的开始时间
     */
    public long getStartTimeOfComp() { return startTimeOfComp; }

    /** 设置显示时长, 最大时长为图层的剩余时长
     * @param us 微妙
     */
    public void setDisplayDurationUs(long us) {
        // Non-positive values are ignored. Example: layer end 4_000_000 and startTimeOfComp
        // 2_500_000 leave 1_500_000, so a request for 2_000_000 is cut to 1_500_000.
        if (us > 0) {
            displayDurationUs = us;
            long layerEndUs = layerStartUs + layerDurationUs;
            long delt = layerEndUs - startTimeOfComp;
            if (displayDurationUs > delt) {
                displayDurationUs=delt;
                LSOLog.e("set duration  error. (特效时长不能大于图层的剩余长度) left:" + delt);
            }
        }
    }

    public long getDisplayDurationUs(){
        return displayDurationUs;
    }

    private AexImageBody aexLayer;//用来渲染帧
    private  LayerTransform blendFilter = null;

    /** 渲染一帧纹理
     * @param frameWidth 纹理宽度
     * @param frameHeight 纹理高度
     * @param textureId 输入纹理
     * @param timeUs 当前时间, 微秒
     * @return 处理后的纹理id
     */
    protected final int renderFrame(int frameWidth, int frameHeight, int textureId, long timeUs) {
        // The reset frame only releases resources and returns the input unchanged; drawing resumes
        // on the next call.
        if (needsReset.get()) {
            releaseResources();
            needsReset.set(false);
            return textureId;
        }
        // If the readiness check fails, the frame passes through undrawn.
        if(!TimeUtil.isBo1Ready()){
            TimeUtil.reportAdvanceAuthFailed();
            return textureId;
        }
        if (animationDurationUs <= 0) {
            return textureId;
        }
        //超出范围就显示原来的
        if (timeUs < startTimeOfComp || timeUs >= (startTimeOfComp + displayDurationUs)) {
            return textureId;
        }
        // The window is start-inclusive and end-exclusive. The loop folds the offset into the
        // animation: with animationDurationUs 2_000_000, an offset of 5_000_000 becomes 1_000_000,
        // giving percent 0.5.
        long aexLayerOneLoopTimeUs = timeUs - startTimeOfComp;
        while (aexLayerOneLoopTimeUs > animationDurationUs) {
            aexLayerOneLoopTimeUs -= animationDurationUs;
        }
        float percent=(float) aexLayerOneLoopTimeUs / (float) animationDurationUs;
        if(maskRenderer==null && maskAnimation!=null){
            // The released renderer gave its reference to the pooled mask back, so the mask is
            // taken from the pool again, or loaded again once the pool has freed it.
            String path=maskAnimation.jsonPath;
            if(SourcePool.getInstance().contains(path)){
                maskAnimation=SourcePool.getInstance().get(path);
                maskAnimation.retainRef();
            }else if((maskAnimation=new MaskAnimation(path)).prepare()){
                SourcePool.getInstance().put(path,maskAnimation);
            }else{
                maskAnimation=null;
            }
            if(maskAnimation!=null){
                maskRenderer=new FilterRenderer();
                maskRenderer.setSource(maskAnimation);
            }
        }
        if(maskRenderer!=null){
           // The fraction picks a mask frame, e.g. 0.5 of 60 frames is frame 30.
           return maskRenderer.drawFrame(textureId,frameWidth,frameHeight,(int)(percent * maskRenderer.getFrameCount()));
        }else if(aexLayer!=null){
            // Frame parameters hold position as fractions, scaled here to pixels of the current
            // frame.
            int aeFrameIndex=(int) (percent * aexLayer.totalFrames);
            AexFrameParam params=aexLayer.getFrameParam(aeFrameIndex);
            float posX=params.positionX * frameWidth;
            float posY=params.positionY * frameHeight;

            // The transform is rebuilt whenever the frame size changes, so it always matches the
            // target.
            if (blendFilter == null  || frameWidth != blendFilter.getWidth() || frameHeight != blendFilter.getHeight()) {
                if (blendFilter!=null) {
                    blendFilter.release();
                    blendFilter=null;
                }
                blendFilter=new LayerTransform(0,0,frameWidth,frameHeight);
            }
            blendFilter.setPosition(posX,posY);
            blendFilter.setRotation(params.rotation);
            blendFilter.setBrightness(params.opacity);
            blendFilter.setBrightness(params.opacity);
            return blendFilter.draw(textureId);
        }
        return textureId;
    }

    /** 是否已标记要重置资源 */

    protected final boolean isResetPending(){
        return needsReset.get();
    }
    protected final void requestReset(){
        needsReset.set(true);
    }


    protected final void releaseResources(){
        // maskAnimation and aexLayer are kept, so a later renderFrame can build the renderer or
        // transform again.
        if(maskRenderer!=null){
            maskRenderer.release();
            maskRenderer=null;
        }
        if(blendFilter!=null){
            blendFilter.release();
            blendFilter=null;
        }
    }


    /**
     * A plain substring test per line: any line containing Mask anywhere selects the mask path; a
     * read error returns false and sends the file to the composition path.
     */
    private static boolean containsMask(final String jsonPath){
        try {
            FileReader fileReader = new FileReader(jsonPath);
            BufferedReader reader = new BufferedReader(fileReader, 8192);
            String line = reader.readLine();
            while (line != null) {
                if(line.contains("Mask")){
                    reader.close();
                    return true;
                }
                line = reader.readLine();
            }
            reader.close();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

}
