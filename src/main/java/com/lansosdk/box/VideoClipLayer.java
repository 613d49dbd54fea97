/*
 * Draws one image layer of an Aex source over time. For the current time it looks up a frame
 * parameter set from the AexImageBody. When that frame is visible, it takes the input picture from
 * the shared AexSourceManager, either a bitmap or a video player frame, and turns it into a
 * texture. A TransformRenderer draws it onto a surface of aligned size, and the output becomes the
 * filter input. shouldRender keeps its answer for one timestamp once applyFilter marks the frame
 * updated. applyEffects does the GL work, and onRangeExit, onDraw and clearTasks stop or cancel
 * the source and free GL objects.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;

import com.lansosdk.aex.model.frame.AexFrameParam;
import com.lansosdk.aex.render.AexImageBody;
import com.lansosdk.aex.render.AexSourceManager;

public final class VideoClipLayer extends BaseLayer
{
    /**
     * Monitor on which prepareRender sets frameReady and notifies.
     */
    private final Object lock=new Object();
    //输入的每帧图片
    private AexImageBody source;
    
    //对输入的每帧图片进行的变换
    private TransformRenderer renderer=null; 
    //渲染后的整个图片的大小
    private int alignedWidth,alignedHeight;
    //变换后的输出纹理
    private int outputTexture = -1;
    //当前的设置的每帧数据
    private AexFrameParam frame;
    //是否帧有更新
    private boolean frameUpdated = false;
    //上次更新时的时间
    private long lastFrameTime = -1;
    //图片的宽高
    private int bitmapWidth, bitmapHeight;
    //原始图片转换为纹理
    private int bitmapTexture = -1;
    private volatile boolean frameReady = false;
    
    /**
     * Set by each applyEffects run. shouldRender uses it so that onRangeExit runs once when the
     * frame becomes invisible.
     */
    private boolean needsReset;
    
    /**
     * Source-relative time of the last video frame fetched, so the same time is not fetched twice.
     */
    private long lastSourceTime = -1;

    
    /**
     * source is dereferenced here, so it must be non-null. The layer size, duration and start time
     * all come from it.
     */
    public VideoClipLayer(AexImageBody source)
    {
        super(1);
        alignedWidth = TimeUtil.alignUp16(source.imageWidth);
        alignedHeight = TimeUtil.alignUp16(source.imageHeight);
        
        //以对齐后的图片宽高初始化.
        super.initialize(null, alignedWidth, alignedHeight, source.durationUs);
        
        setStartTime(source.startUs);
        
        this.source = source;
    }

    @Override
    protected final int prepareRender()
    {
        super.prepareRender();
        
        // The flag is set under lock and one waiter is woken, so a thread waiting on lock only
        // proceeds once prepareRender has run.
        synchronized (lock)
        {
            frameReady = true;
            lock.notify();
        }
        return 0;
    }
    
    @Override
    protected final boolean shouldRender()
    {
        //假如帧已经更新过,且上次更新的时间就是当前时间 并且帧数据不为空,那么返回true.
	    if (frameUpdated && lastFrameTime == currentTime)
	    {
	            if (frame != null)
	            {
	               return true;
	            } else
	            {
	               return false;
	            }
	    }
	    
	    frameUpdated = false;
	    lastFrameTime = currentTime;
	    
	    
        if (source == null || currentTime < source.startUs)
        {
	        return false;
        }

        //根据当前的时间获取到当前需要显示的帧数据;
        int index = (int) (currentTime / (float) source.durationUs * source.totalFrames);
        frame = source.findFrameParam(index);
        if (frame == null) {
            return false;
        }
        if (frame.visible)
        {
            return true;
        } else if (needsReset)
        {
            onRangeExit();
            needsReset = false;
        }
        return false;
    }
    
    @Override
    protected final void onPrepare()
    {
        // Stops drawing the source when the layer is being prepared.
        if (source != null)
        {
            source.stopDraw();
        }
    }
    
    @Override
    protected final void applyEffects()
    {
        // If shouldRender found no frame, nothing is drawn.
        if (frame == null)
        {
           return;
        }
        super.applyEffects();
        
        // frame.positionX and frame.positionY are fractions of the aligned surface, e.g. x = 0.25 with alignedWidth =
        // 720 gives an offset of 180.
        setOffset((int) (frame.positionX * alignedWidth), (int) (frame.positionY * alignedHeight));
        updateFilterSize(frame.width, frame.height);
        checkTimeReady(frame.readyTime);
        setStartTime(frame.startTime);
        setActive(frame.visible);
        needsReset = true;
        
        // The input texture and renderer are rebuilt on first use or when the source reports a
        // change. A bitmap is reloaded into a new texture, while a video source supplies its frame
        // size and a texture at the source-relative time.
        if (bitmapTexture == -1 || source.isDirty())
        {
            source.clearDirty();
            //重新创建输入纹理和变换渲染器
            if (renderer != null)
            {
               renderer.release();
               renderer = null;
            }
            if(AexSourceManager.getInstance().bitmap!=null) {
                Bitmap bitmap = AexSourceManager.getInstance().bitmap;
                GlHelper.releaseTexture(bitmapTexture);
                bitmapTexture = -1;
                bitmapTexture = GlHelper.loadTexture(bitmap, bitmapTexture, false);
                bitmapWidth = bitmap.getWidth();
                bitmapHeight = bitmap.getHeight();
            }else if(AexSourceManager.getInstance().videoPlayer!=null) {
                bitmapWidth=AexSourceManager.getInstance().videoPlayer.getFrameWidth();
                bitmapHeight=AexSourceManager.getInstance().videoPlayer.getFrameHeight();
                long timeUs=this.currentTime-this.source.startUs;
                bitmapTexture=AexSourceManager.getInstance().videoPlayer.getFrameAtTime(timeUs);
            }
            renderer = new TransformRenderer(bitmapWidth, bitmapHeight,
                    alignedWidth, alignedHeight);
            renderer.setBackgroundColor(0);
        }

        // Centre and output size are read from the manager on every frame, so changes made there
        // apply right away.
        renderer.setCenter(AexSourceManager.getInstance().getCenterX(),AexSourceManager.getInstance().getCenterY());
        renderer.setPosition(AexSourceManager.getInstance().getOutWidth(),AexSourceManager.getInstance().getOutHeight());

        //视频源: 时间变化时才更新输入纹理
        if(AexSourceManager.getInstance().videoPlayer!=null) {
            long timeUs=this.currentTime-this.source.startUs;
            if(timeUs!=lastSourceTime){
                bitmapTexture=AexSourceManager.getInstance().videoPlayer.getFrameAtTime(timeUs);
                lastSourceTime=timeUs;
            }
        }

        // The transformed output becomes the filter input, and then the base effects step runs on
        // it.
        outputTexture = renderer.drawFrame(bitmapTexture);
        setFilterIndex(outputTexture);

        super.applyEffects();
    }
    
    @Override
    protected final void applyFilter()
    {
        super.applyFilter();
        // Marks this timestamp as done, which turns on the cache check in shouldRender.
        frameUpdated = true;
    }
    
    @Override
    protected final void onRangeExit()
    {
        super.onRangeExit();
        if (source != null)
        {
            // Tells the source to stop drawing when the layer leaves its time range.
            source.stopDraw();
        }
    }
    
    @Override
    protected final void onDraw()
    {
        if (source != null)
        {
            source.cancel();
        }
    }

    @Override
    protected final void clearTasks()
    {
        // Besides the base cleanup, this stops the source through onRangeExit and frees the input
        // texture and the renderer.
        super.clearTasks();
        onRangeExit();
        GlHelper.releaseTexture(bitmapTexture);
        if (renderer != null)
        {
           renderer.release();
           renderer = null;
        }
    }
}
