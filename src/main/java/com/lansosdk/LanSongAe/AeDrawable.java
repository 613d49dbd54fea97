/*
 * Renders a parsed AE composition as an Android Drawable, with the shown frame set through
 * setFrame, seekToFrame or setProgress. setComposition builds a root CompositionLayer over the
 * composition's layers and hands the composition to the AeAnimator. It then replays any frame,
 * seek or progress calls queued in pendingTasks while no composition existed. The animator's
 * update listener pushes its fraction into that root layer, and draw paints the layer through a
 * scale matrix fitted to the canvas. Replacement methods search imageContents by image id, image
 * name or layer name to swap in bitmaps, file paths, video frame tasks or another composition
 * asset, and setTextByJson rewrites matching TextLayer text. Cut frames narrow the range used by
 * the last-frame test, seeking and the cut duration.
 */
package com.lansosdk.LanSongAe;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Drawable.Callback;
import android.util.JsonReader;

import com.lansosdk.LanSongAe.animation.AeAnimator;
import com.lansosdk.LanSongAe.layer.TextDocument;
import com.lansosdk.LanSongAe.layer.animatable.AnimatableTransform;
import com.lansosdk.LanSongAe.layer.image.CompositionLayer;
import com.lansosdk.LanSongAe.layer.image.ImageLayer;
import com.lansosdk.LanSongAe.layer.image.Layer;
import com.lansosdk.LanSongAe.layer.image.LayerType;
import com.lansosdk.LanSongAe.layer.image.MatteType;
import com.lansosdk.LanSongAe.layer.image.TextLayer;
import com.lansosdk.LanSongAe.manager.TextManager;
import com.lansosdk.LanSongAe.parser.CompositionParser;
import com.lansosdk.box.CompositionObject;
import com.lansosdk.box.LSOAeCompositionAsset;
import com.lansosdk.box.LSOLog;
import com.lansosdk.box.MediaSource;
import com.lansosdk.box.TimeUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 轻量级的AE动画可显示资源；<br>
 * 使用方法：<br>
 * 1.获取一个新的动画资源：<br>
 * AeDrawable mAeDrawable=new AeDrawable();<br>
 * 2.为其设置一个AE复合物。<br>
 * mAeDrawable.setComposition(composition);<br>
 * <br>
 * 3.为该类设定一个回调的view。<br>
 * mAeDrawable.setCallback(mAeView);<br>
 * <br>
 * 4.播放出来,通过动画的进度设置<br>
 * mAeDrawable.setProgress(progress_percentage);<br>
 * */
public final class AeDrawable extends Drawable
        implements
        Animatable,
        Drawable.Callback  {

    /**
     * Null until setComposition runs; while null, frame, seek and progress calls are queued in
     * pendingTasks, and the size and rate getters return fallbacks (0 width and height, -1
     * intrinsic size, 15 fps, 40000 us per frame).
     */
    private AeComposition composition;
    private ArrayList<LSOAeImageLayer> imageLayers = new ArrayList<LSOAeImageLayer>();
    /**
     * Searched by the bitmap, path, video and asset replacement methods below; each of them
     * reports success only when at least one entry matches, so an empty list makes all of them
     * return false.
     */
    private ArrayList<ImageLayer> imageContents = new ArrayList<ImageLayer>();
    private ArrayList<LSOAeTextLayerInfo> textLayerInfos = new ArrayList<LSOAeTextLayerInfo>();
    /**
     * Searched by setTextByJson, which matches on each layer's current text rather than on a name
     * or id.
     */
    private ArrayList<TextLayer> textLayers = new ArrayList<TextLayer>();
    /**
     * Holds setFrame, seekToFrame and setProgress requests made while composition is null;
     * setComposition runs them in the order they were added and then empties the list.
     */
    private final ArrayList<PendingTask> pendingTasks = new ArrayList<PendingTask>();

    private TextManager textManager;
    private OnLSOFontAssetListener fontAssetListener;


    /**
     * Reused by every draw and reset each time, so only the current frame's scale is ever applied.
     */
    private final Matrix matrix = new Matrix();
    /**
     * Its update listener, registered by both constructors, forwards the animated fraction to
     * compositionLayer; setComposition cancels it when it is running and then gives it the new
     * composition.
     */
    final AeAnimator animator = new AeAnimator();
    /**
     * Multiplies the composition bounds in updateBounds and the intrinsic size getters; draw
     * lowers it to the fit-to-canvas scale when the canvas is smaller than the scaled composition.
     */
    private float scale=1f;

    private final Set<Object> tags = new HashSet<>();

    /**
     * Root pre-comp layer built by setComposition over the composition's top-level layers; draw,
     * releaseResources and the animator listener act only when it is non-null.
     */
    CompositionLayer compositionLayer;
    LSOTextDelegate textDelegate;
    /**
     * Passed to compositionLayer.draw; the background bitmap is drawn with a null paint, so it
     * does not take this alpha.
     */
    private int alpha=255;
    /**
     * Holds the result of the latest setTextByJson call; while it is true, needsTextUpdate returns
     * false.
     */
    private boolean textUpdated=false;


    /**
     * Start of the cut range; 0 means no cut, and getCutDuration scales the duration only when
     * this or cutEndIndex is above 0.
     */
    private int cutStartIndex=0;
    /**
     * Exclusive end of the cut range; -1 means unset, so getEndFrameIndex falls back to the
     * animator's max frame. setCutFrames clamps it to getFrameCount().
     */
    private int cutEndIndex=-1;
    private String filePath;

    private OnLSOAeTextListener textListener=null;


    /**
     * Filled by the first getTexts call made with a composition and returned unchanged by later
     * calls.
     */
    private java.util.List<LSOAeText> textList;
    /**
     * Drawn under the composition on every draw, when set.
     */
    private Bitmap backgroundBitmap;

    public int unUsedInt;

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public boolean isRunning() {
        return false;
    }

    /**
     * 从本地json文件中加载AE动画.
     * @param zipFileName json文件的路径
     * @return 返回新实例
     * @throws IOException IOException
     */
    public static AeDrawable loadFromFile(String zipFileName) throws IOException{

        AeDrawable drawable=new AeDrawable(zipFileName);
        // The whole JSON file is parsed on the calling thread before the composition is set, so
        // the drawable comes back ready to draw; failures while opening the file reach the caller
        // as an IOException.
        AeComposition composition=CompositionParser.parse(new JsonReader(new InputStreamReader(new FileInputStream(zipFileName))));
        drawable.setComposition(composition);
        return drawable;
    }

    /**
     * 从本地json文件中加载AE动画, 解析后设置到新的实例中.
     * 解析是同步进行的, 不要在主线程中调用.
     *
     * @param zipFilePath json文件的路径
     * @return 返回新实例
     * @throws IOException IOException
     */
    public static AeDrawable loadFromPath(String zipFilePath) throws IOException{
        // Same steps as loadFromFile: the path is stored on the new instance, then the file is
        // parsed and set as its composition.
        AeDrawable drawable=new AeDrawable(zipFilePath);
        AeComposition composition=CompositionParser.parse(new JsonReader(new InputStreamReader(new FileInputStream(zipFilePath))));
        drawable.setComposition(composition);
        return drawable;
    }

    public AeDrawable() {

     // Each animator update maps its fraction, in the range 0 to 1, onto the root layer's
     // progress; updates that arrive before setComposition are dropped because compositionLayer is
     // still null.
     animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (compositionLayer != null) {
                    compositionLayer.setProgress(animator.getAnimatedFraction());
                }
            }
        });
    }

    public AeDrawable(String filePath) {
        // Only stores the path; the listener registered below is the same as in the no-argument
        // constructor.
        this.filePath = filePath;

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (compositionLayer != null) {
                    compositionLayer.setProgress(animator.getAnimatedFraction());
                }
            }
        });
    }

    /**
     * 为动画设置一个新的AE复合物.<br>
     * 复合物里有一些原始动画信息,包括:json文件,纹理图片等等.<br>
     * @param composition 需要设置的复合物
     * @return 与当前复合物相同时返回false, 否则返回true.
     */
    public boolean setComposition(AeComposition composition) {
        // Identity check, so passing the same instance again keeps the current layers, state and
        // queued tasks unchanged.
        if (this.composition == composition) {
            return false;
        }

        // Teardown comes first: the animation is cancelled and the old root layer dropped before
        // the new one is built, so an animator update during these steps finds compositionLayer
        // null and does nothing.
        if (animator.isRunning()) {
            animator.cancel();
        }
        this.composition = null;
        this.compositionLayer = null;
        animator.clearComposition();
        invalidateSelf();

        this.composition = composition;
        // The synthetic root is a pre-comp named __container, sized to the composition bounds and
        // spanning its start and end frames; CompositionLayer then builds the child layers from
        // composition.getLayers().
        Rect bounds = composition.getBounds();
        Layer rootLayer = new Layer(Collections.emptyList(), composition, "__container", -1L, LayerType.PreComp, -1L,
                null, Collections.emptyList(), new AnimatableTransform(), 0, 0, 0, 0.0F, 0.0F, bounds.width(),
                bounds.height(), null, null, Collections.emptyList(), MatteType.NONE, null,
                composition.getStartFrame(), composition.getEndFrame());
        compositionLayer = new CompositionLayer(this, rootLayer, composition.getLayers(), composition);

        // The animator must hold the new composition before setProgress runs, because setProgress
        // turns the fraction into a frame and passes it to animator.setFrame.
        animator.setComposition(composition);
        setProgress(animator.getAnimatedFraction());

        // updateBounds sets the drawable bounds to the composition size times scale, so the host
        // sees the new size right away.
        updateBounds();
        updateBounds();

        // Tasks queued before a composition existed run here in the order they were queued.
        // Iterating over a copy lets each task be removed from the live list during the loop.
        // Since composition is already set, a task that calls setFrame or setProgress applies
        // directly and does not queue again.
        for (PendingTask t : new ArrayList<>(pendingTasks)) {
            t.run();
            pendingTasks.remove(t);
        }
        // Empties the queue even if a task added to it while the loop ran.
        pendingTasks.clear();

        return true;
    }
    /**
     * 返回动画内使用的所有Image图片内容.
     * @return 返回所有image列表.
     */
    public ArrayList<LSOAeImageLayer> getImageLayers() {
        // Returns the live list, not a copy, so changes a caller makes to it change what this
        // drawable holds.
        return imageLayers;
    }
    /**
     * The same live list that the bitmap, path, video and asset replacement methods search.
     */
    public ArrayList<ImageLayer> getImageContents() {
        return imageContents;
    }


    /**
     * 返回动画内文字内容.
     * @return 返回文字列表.
     */
    public List<LSOAeTextLayerInfo> getTextLayerInfos() {
        return textLayerInfos;
    }
    public ArrayList<TextLayer> getTextLayers() {
        return textLayers;
    }

    /**
     * Asks the attached callback, the host view in the usage above, to redraw; when no callback is
     * set nothing happens.
     */
    public void invalidateSelf() {
        final Callback callback = getCallback();
        if (callback == null) {
            return;
        }

        callback.invalidateDrawable(this);
    }
    @Override
    public void setAlpha(int alpha) {
        this.alpha=alpha;
    }

    @Override
    public int getAlpha() {
        return alpha;
    }
    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // Color filters are not applied here; the call only logs a warning.
        LSOLog.w("Use addColorFilter instead.");
    }
    @Override
    public void draw(Canvas canvas) {
        // Nothing is drawn until setComposition has built the root layer.
        if (compositionLayer == null) {
            return;
        }
        // The fit scale is the smaller of the width and height ratios and replaces scale only when
        // it is lower. Example: a 1280x720 composition on a 640x720 canvas gives ratios 0.5 and
        // 1.0, so a scale of 1 is lowered to 0.5.
        float scaleWidth= ((float) canvas.getWidth()) / ((float) composition.getBounds().width());
        float scaleHeight= ((float) canvas.getHeight()) / ((float) composition.getBounds().height());
        float scale=this.scale;
        float minScale=Math.min(scaleWidth,scaleHeight);
        if(scale>minScale){
            scale=minScale;
        }

        // The matrix holds only this uniform scale from the origin, so content is anchored at the
        // top-left corner and never centred.
        matrix.reset();
        matrix.preScale(scale, scale);
        // The background goes down first so the composition paints over it; a recycled bitmap is
        // skipped instead of being drawn.
        if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
            canvas.drawBitmap(backgroundBitmap, matrix, null);
        }
        compositionLayer.draw(canvas, matrix, alpha);
    }

    /**
     * Sets a bitmap drawn under the composition, at its origin; null removes it.
     */
    public void setBackgroundBitmap(Bitmap bitmap) {
        backgroundBitmap = bitmap;
    }

    /**
     * End bound for seeking and the last-frame test: the cut end when it lies in the range (0, max
     * frame], otherwise the animator's max frame. With a max frame of 100, a cutEndIndex of -1 or
     * 150 gives 100, and 80 gives 80.
     */
    private int getEndFrameIndex(){
        if(cutEndIndex>0 && cutEndIndex<=animator.getMaxFrame()){
            return cutEndIndex;
        }else{
            return (int)animator.getMaxFrame();
        }
    }
    /**
     * 判断当前动画是否已经播放到最后一帧. <br>
     * 可以在回归时调用. <br>
     * 
     * @return true 已经到了最后一帧 false 末到最后一帧 
     * */
    public boolean isAtLastFrame(){
        // The frame is truncated to int and end minus one counts as last, matching the clamp in
        // seekToFrame; with an end of 100, frame 99.4 becomes 99 and the method returns true.
        int currentFrame=(int)animator.getFrame();
        if(currentFrame>=getEndFrameIndex()-1){
        	return true;
        }else{
        	return false;
        }
    }
    /**
     * 设置截取当前动画资源的起始位置, 范围值在 [startIndex , endIndex) <br>
     * @param startIndex 资源的起始帧位置 范围要大于等于0且小于资源的总帧数.
     * @param endIndex 资源的结束帧位置 范围要大于等于0且小于资源的总帧数.
     * 
     * @see AeDrawable#getFrameCount()
     * @see AeDrawable#getCutStartIndex()
     * @see AeDrawable#getCutDuration()
     * */
    public void setCutFrames(int startIndex,int endIndex){
    	// The cut is stored only when endIndex is greater than startIndex and startIndex is below
    	// getFrameCount(); otherwise the previous cut stays and an error is logged. An end past
    	// the frame count is clamped: with 90 frames, (10, 120) stores 10 and 90.
    	if(endIndex>startIndex && getFrameCount()>startIndex){
        	cutStartIndex=startIndex;
        	cutEndIndex=endIndex;
        	if(cutEndIndex>getFrameCount()){
        		cutEndIndex=getFrameCount();
        	}
    	}else{
    		LSOLog.e("LSOAeDrawable setCutFrame errror. startIndex:"+startIndex +" endIndex:"+endIndex);
    	}
    }
    
    /**
     * 获取该ae动画资源调用过{@link AeDrawable#setCutFrames(int, int)}方法的起始位置.<br>
     * @return 返回开始位置,默认为0,表示原始.
     * */
    public int getCutStartIndex() {
		return cutStartIndex;
	}

    /**
     * 获取当前显示的帧.
     * @return 当前帧的索引.
     */
    public int getFrame() {
        return (int) animator.getFrame();
    }

    /**
     * 获取动画的总帧数, 即动画最大帧与最小帧之差. <br>
     * 
     * @return 返回动画的帧数.
     * */
    public int getFrameCount() {
    	
    	// Max minus min frame, truncated to int and with no added one, so a range from 0 to 90
    	// counts as 90 frames.
    	return  (int)(animator.getMaxFrame() - animator.getMinFrame());
	}
    /**
     * 获取该动画资源在调用过{@link AeDrawable#setCutFrames(int, int)}方法后,显示持续时间.<br>
     *
     * @return 返回截取后,动画持续的时间. 单位是毫秒.
     * */
    public long getCutDuration() {
    	
    	// Scales the animator's full duration by the share of frames the cut keeps. Example: 3000
    	// ms over 90 frames with a cut from 0 to 45 gives 3000 * 0.5 = 1500 ms; the product is
    	// computed in float and truncated back to long by the compound assignment.
    	long duration=animator.getDuration();
    	if(cutEndIndex>0 || cutStartIndex>0){
    		duration *= (float)(cutEndIndex-cutStartIndex)/(float)getFrameCount();
    	}
    	return duration;
	}
    /**
     * 设置当前AE动画显示在哪一帧.<br>
     * @param  ponitFrameIndex 需要设置的帧索引。<br>
     */
    public void setFrame(int ponitFrameIndex){
        // Without a composition the frame is queued and later applied by setComposition, in order
        // with the other queued calls.
        if (composition == null) {
            pendingTasks.add(new PendingSetFrameTask(this, ponitFrameIndex));
            return;
        }
        animator.setFrame(ponitFrameIndex);
    }
    /**
     * 设置当前AE动画显示在那那一帧.<br>
     * 帧索引为0时会重置所有图片层; 超出结束帧时显示结束帧的前一帧.<br>
     * @param mFrameIndex 你需要显示的帧索引。<br>
     */
    public void seekToFrame(int mFrameIndex){
    	
        // Seeking to frame 0 resets every image layer first, and this reset runs even when no
        // composition has been set yet.
        if(mFrameIndex==0){
            for (ImageLayer imageLayer : imageContents) {
                imageLayer.reset();
            }
        }
        int frameIndex=mFrameIndex;
        // Requests at or past the end bound show the frame before it: with an end of 100, a
        // request for 150 becomes 99. The task queued below receives mFrameIndex as it was passed.
        if(mFrameIndex>=getEndFrameIndex()){
        	frameIndex=getEndFrameIndex()-1;
        }
        
        if (composition == null) {
            pendingTasks.add(new PendingSetFrameLoopTask(this, mFrameIndex));
            return;
        }
        animator.setFrame(frameIndex);
    }
    /**
     * 设置当前AE显示的进度。范围在[0,1]，1表示100%<br>
     * @param progress  范围在[0,1]，表示开始0% 和结束100%。<br>
     */
    public void setProgress(float progress) {
        // Queued like setFrame; setComposition replays it once the start and end frames are known.
        if (composition == null) {
            pendingTasks.add(new PendingSetProgressTask(this, progress));
            return;
        }
        float startFrame = composition.getStartFrame();
        float endFrame = composition.getEndFrame();
        // Linear map from progress to a frame between the composition's start and end frames,
        // truncated toward zero: with start 0 and end 120, progress 0.5 gives 60 and 0.999 gives
        // 119.88, shown as 119. Progress outside 0 to 1 is not clamped here.
        float frame = startFrame + progress * (endFrame - startFrame);
        setFrame((int) frame);
    }

    /**
     * Stored for a TextManager created later by getTextManager, and also forwarded now when one
     * already exists, so the listener reaches the manager whichever of the two calls comes first.
     */
    public void setFontAssetListener(OnLSOFontAssetListener listener) {
        fontAssetListener = listener;
        if (textManager != null) {
            textManager.setFontAssetListener(listener);
        }
    }

    public LSOTextDelegate getTextDelegate() {
        return textDelegate;
    }

    /**
     * 是否有文字动画.<br>
     * 因为AE有很多文字动画是合成到组内,采用引擎库渲染不方便,需要剔除.<br>
     * 不存在时,需要SDK回调给用户进行图片层面的渲染.<br>
     * @return true 存在文字 ;false 不存在文字.
     * @hide
     */
    public boolean needsTextUpdate() {
        // True only when the latest setTextByJson call did not succeed, no text delegate is set
        // and the composition's characters are non-empty; composition is read directly here, so
        // setComposition must have run first.
        if(!textUpdated && textDelegate == null
        		&& composition.getCharacters().size() > 0){
            return true;
        }else {
            return false;
        }
    }

    /**
     * Return a reference to the full composition that this drawable is rendering.
     * @hide
     */
    public AeComposition getComposition() {
        return composition;
    }
    /**
     * 默认帧率是15帧.
     * @return 返回composition的帧率.
     */
    public float getFrameRate(){
        // Without a composition, 15 fps is reported.
        if(composition !=null){
            return composition.getFrameRate();
        }else {
            return 15;
        }
    }
    /**
     *得到AE动画composition的宽度. <br>
     * @return 返回该动画的宽度.
     */
    public int getCompositionWidth(){
        // Reads composition.getWidth(), while draw and updateBounds size themselves from
        // composition.getBounds(); 0 without a composition.
        if(composition !=null){
            return composition.getWidth();
        }else{
            return 0;
        }
    }
    /**
     * 得到AE动画composition的高度.<br>
     * @return 返回该动画的高度.
     */
    public int getCompositionHeight(){
        if(composition!=null){
            return composition.getHeight();
        }else{
            return 0;
        }
    }
    /**
     * 得到AE动画的每一帧间隔时间,单位是微秒.
     * 没有composition或其帧率为0时,返回40000微秒.
     * @return 返回微秒单位的帧率间隔时间.
     */
    public long getFrameDuration(){
        // Frame interval in microseconds, 1,000,000 divided by the frame rate and truncated: 25
        // fps gives 40000 and 30 fps gives 33333. The 40000 default is kept when there is no
        // composition or the frame rate is 0, which also avoids dividing by zero.
        long duration=40000;
        if(composition !=null){
            if(composition.getFrameRate()!=0){
                duration=(long)((float)(1000000)/composition.getFrameRate());
            }
        }
        return duration;
    }
    private void updateBounds(){
        // Bounds start at (0, 0) and take the composition size times scale, truncated: 1280x720 at
        // scale 0.5 gives 640x360. Without a composition the bounds are left as they are.
        if(composition ==null){
            return;
        }
        float scale=this.scale;
        
        setBounds(0,0,(int)(composition.getBounds().width()*scale),(int)(composition.getBounds().height()*scale));

    }

    @Override
    public int getIntrinsicWidth() {
        // A value of -1 tells the Drawable framework there is no intrinsic size until a
        // composition is set; after that it matches the bounds set by updateBounds.
        if(composition ==null ){
            return -1;
        }else{
            return  (int)(composition.getBounds().width()*scale);
        }
    }

    @Override
    public int getIntrinsicHeight() {
        if(composition ==null ){
            return -1;
        }else{
            return  (int)(composition.getBounds().height()*scale);
        }
    }



    @Override
    public int getOpacity() {
        return PixelFormat.TRANSPARENT;
    }
    /** 设置动画的位图, 通过设置的图片名称 <br>
     * @param imageName  图片名称
     * @param bitmap 设置的图片
     * @return 设置是否成功. true 成功, false 失败
     */
    public boolean setImageBitmapByName(String imageName, Bitmap bitmap){
        boolean isSuccess=false;
        
    	// Every layer whose image name equals imageName gets the bitmap. The scale-crop to layer
    	// size runs once, for the first match, and that result is reused for later matches even
    	// when their sizes differ; if scaleCropBitmap returns null, the original bitmap is used.
    	// Returns true when at least one layer matched.
    	if(imageName!=null && bitmap!=null){
            Bitmap scaleBitmap=null;
    		for (ImageLayer imageLayer : imageContents) {
                if (imageLayer.getImageName() != null
                        && imageLayer.getImageName().equals(imageName)) {
                    if(scaleBitmap==null){
                    	scaleBitmap=TimeUtil.scaleCropBitmap(bitmap, imageLayer.getWidth(), imageLayer.getHeight());
                    	if(scaleBitmap==null){
                    		scaleBitmap=bitmap;
                    	}
                    }
                    imageLayer.setBitmap(scaleBitmap);
                    isSuccess=true;
                }
            }
     	}
    	if(!isSuccess){
    		LSOLog.e("call updateBitmapByName error . name is "+imageName+"bitmap is :"+bitmap);
    	}
        return isSuccess;
    }
    /** 设置动画的位图, 通过设置的图片id <br>
     * @param id  图片id
     * @param bitmap 设置的图片
     * @return 设置是否成功.
     */
    public boolean setImageBitmapById(String id, Bitmap bitmap){
        boolean isSuccess=false;
        
        // Matches by image id instead of name; as in setImageBitmapByName, scaling runs once to
        // the first matched layer's size and the result is shared by the other matches.
        if(id!=null && bitmap!=null){
        	
        	Bitmap scaleBitmap=null;
	        for (ImageLayer imageLayer : imageContents) {
	            if (imageLayer.getImageId() != null
	                    && imageLayer.getImageId().equals(id)) {
	                if(scaleBitmap==null){
	                	scaleBitmap=TimeUtil.scaleCropBitmap(bitmap, imageLayer.getWidth(), imageLayer.getHeight());
	                }
	                imageLayer.setBitmap(scaleBitmap);
	                isSuccess=true;
	            }
	        }
     	}
    	if(!isSuccess){
    		LSOLog.e("call updateBitmap error . id is "+id+"bitmap is :"+bitmap);
    	}
        return isSuccess;
    }

    /**
     * 设置默认的图片位图.
     * 一些AE中:可能增加了一个默认名称的图片(image_0),而且还是隐形的,作为内容的默认图片.
     * 此时我们需要更换这个图片.
     * 如果找不到image_0,则不更换.
     * @param bitmap 设置的图片
     * @return true 设置成功; false 未找到图片,不设置.
     */
    public boolean setDefaultImageBitmap(Bitmap bitmap){
        boolean isSuccess=false;
        // Matches the fixed id image_0 and sets the bitmap without scaling; nothing is logged when
        // no layer matches.
        if(bitmap!=null){
	        for (ImageLayer imageLayer : imageContents) {
	            if (imageLayer.getImageId() != null&& imageLayer.getImageId().equals("image_0")) {
	                imageLayer.setBitmap(bitmap);
	                isSuccess=true;
	            }
	        }
     	}
        return isSuccess;
    }
    /** 设置动画的位图, 通过设置的图片名称 <br>
     * @param imageName  图片名称
     * @param bitmap 设置的图片
     * @param isFillMode 图片填充模式,是适应作为填充. true是,false否.
     * @return 设置是否成功.
     */
    public boolean setImageBitmapByNameFill(String imageName, Bitmap bitmap ,boolean isFillMode){
        boolean isSuccess=false;

        // With isFillMode false every match gets the bitmap as given. With it true, the scale-crop
        // runs once for the first match, tracked by isFind, and that result (or the original
        // bitmap when scaling returns null) is shared by later matches.
        if(imageName!=null && bitmap!=null){
            Bitmap scaleBitmap=bitmap;
            boolean isFind=false;
            for (ImageLayer imageLayer : imageContents) {
                if (imageLayer.getImageName() != null && imageLayer.getImageName().equals(imageName)){
                    if(isFillMode && !isFind){
                        scaleBitmap=TimeUtil.scaleCropBitmap(bitmap, imageLayer.getWidth(), imageLayer.getHeight());
                        if(scaleBitmap==null){
                            scaleBitmap=bitmap;
                        }
                        isFind=true;
                    }
                    imageLayer.setBitmap(scaleBitmap);
                    isSuccess=true;
                }
            }
        }
        if(!isSuccess){
            LSOLog.e("call updateBitmapByName error . name is "+imageName+"bitmap is :"+bitmap+" fill :"+isFillMode);
        }
        return isSuccess;
    }
    /** 设置动画的位图, 通过设置的图片id .<br>
     * @param id  图片id
     * @param bitmap 设置的图片
     * @param isFillMode 是否自动适配为Fill模式,因为一些图片较大,需要适配为动画大小.
     * @return 设置是否成功.
     */
    public boolean setImageBitmapByIdFill(String id, Bitmap bitmap, boolean isFillMode){
        boolean isSuccess=false;

        // scaleBitmap also serves as the run-once flag: it stays null without fill mode, so each
        // match gets the original bitmap, and once it is set it is reused for every later match.
        if(id!=null && bitmap!=null){
            Bitmap scaleBitmap=null;
            for (ImageLayer imageLayer : imageContents) {
                if (imageLayer.getImageId() != null
                        && imageLayer.getImageId().equals(id)) {
                    if(isFillMode && scaleBitmap==null){
                        scaleBitmap=TimeUtil.scaleCropBitmap(bitmap, imageLayer.getWidth(), imageLayer.getHeight());
                        if(scaleBitmap==null){
                            scaleBitmap=bitmap;
                        }
                    }
                    // without fill mode the given bitmap is used as it is
                    imageLayer.setBitmap(scaleBitmap!=null ? scaleBitmap : bitmap);
                    isSuccess=true;
                }
            }
        }
        if(!isSuccess){
            LSOLog.e("call updateBitmap error . id is "+id+"bitmap is :"+bitmap+" fill :"+isFillMode);
        }
        return isSuccess;
    }


    /**
     * 设置动画的位图.通过图片所在路径和它的名称. <br>
     * @param imageName 图片名称. 不能为空
     * @param bitmapPath 图片的路径，不能为空
     * @return 设置是否成功. true成功, false 失败.
     */
    public boolean setImagePathByName(String imageName, String bitmapPath){
        boolean isSuccess=false;

    	// Each matching layer loads the file itself, always with fill mode true; the path is not
    	// opened here, so success means only that a name matched.
    	if(imageName!=null && bitmapPath!=null){

    		for (ImageLayer imageLayer : imageContents) {
                if (imageLayer.getImageName() != null
                        && imageLayer.getImageName().equals(imageName)) {
                    imageLayer.loadSource(bitmapPath,true);
                    isSuccess=true;
                }
            }
     	}
    	if(!isSuccess){
    		LSOLog.e("call updateBitmapByName error . name is "+imageName+"bitmapPath is :"+bitmapPath);
    	}
        return isSuccess;
    }
    /**
     * 设置动画的位图.通过图片所在路径和图片id. <br>
     * @param imageId 图片id. 注意:它不是图片的名称.
     * @param bitmapPath 图片的路径，不能为空
     * @return 设置是否成功.
     */
    public boolean setImagePathById(String imageId, String bitmapPath){
        boolean isSuccess=false;

        // Matches by image id and loads with fill mode true for each match; success means only
        // that an id matched.
        if(imageId!=null && bitmapPath!=null){

	        for (ImageLayer imageLayer : imageContents) {
	            if (imageLayer.getImageId() != null
	                    && imageLayer.getImageId().equals(imageId)) {
	                imageLayer.loadSource(bitmapPath,true);
	                isSuccess=true;
	            }
	        }
     	}
    	if(!isSuccess){
    		LSOLog.e("call updateBitmap error . id is "+imageId+"bitmapPath is :"+bitmapPath);
    	}
        return isSuccess;
    }

    /**
     * 设置动画的位图.通过图片所在路径和图片名称 <br>
     * @param imageName 图片名称. 不能为空
     * @param bitmapPath 图片的路径，不能为空
     * @param isFillMode 如果输入的图片的宽高,和原编辑模板的宽高不一致,是否填充对齐 true 填充;false未填充
     * @return 设置是否成功. true成功, false 失败.
     */
    public boolean setImagePathByNameFill(String imageName, String bitmapPath, boolean isFillMode){
        boolean isSuccess=false;

        // Like setImagePathByName, but the caller chooses the fill mode; each matching layer loads
        // the path separately.
        if(imageName!=null && bitmapPath!=null){

            for (ImageLayer imageLayer : imageContents) {
                if (imageLayer.getImageName() != null
                        && imageLayer.getImageName().equals(imageName)) {
                    imageLayer.loadSource(bitmapPath,isFillMode);
                    isSuccess=true;
                }
            }
        }
        if(!isSuccess){
            LSOLog.e("call updateBitmapByName error . name is "+imageName+"bitmapPath is :"+bitmapPath);
        }
        return isSuccess;
    }

    /**
     * 设置动画的位图通过路径和id. <br>
     * @param imageId 图片id. 注意:它不是图片的名称.
     * @param bitmapPath 图片的路径，不能为空
     * @param isFillMode 如果输入的图片的宽高,和原编辑模板的宽高不一致,是否填充对齐 true 填充;false未填充
     * @return 设置是否成功.
     */
    public boolean setImagePathByIdFill(String imageId, String bitmapPath, boolean isFillMode){
        boolean isSuccess=false;

        // Matches by image id with the caller's fill mode, and each matching layer loads the path
        // separately.
        if(imageId!=null && bitmapPath!=null){

            for (ImageLayer imageLayer : imageContents) {
                if (imageLayer.getImageId() != null
                        && imageLayer.getImageId().equals(imageId)) {
                    imageLayer.loadSource(bitmapPath,isFillMode);
                    isSuccess=true;
                }
            }
        }
        if(!isSuccess){
            LSOLog.e("call updateBitmap error . id is "+imageId+"bitmap is :"+"bitmapPath is :"+bitmapPath);
        }
        return isSuccess;
    }
    /**
     * 通过路径和图片id,把视频的某一帧作为当前ae模板某一个图片的内容. <br>
     * @param imageId ae动画内置图片的id. 不能为空!
     * @param videoPath 视频地址. 不能为空
     * @param videoSetting 显示视频内容的配置.
     * @return 设置是否成功.
     */
    public boolean setVideoByName(String imageId, String videoPath, LSOAEVideoSetting videoSetting){
        boolean isSuccess=false;
        // Layers are matched by image id. The MediaSource is created and prepared before the id
        // check runs, and a failed prepare goes to the else branch, which logs and returns false.
        MediaSource videoMedia=new MediaSource(videoPath);

        if(imageId!=null && videoPath!=null && videoMedia.prepare()){
            // A null setting is replaced by a default LSOAEVideoSetting, so the fields read below
            // come from that default instance.
            LSOAEVideoSetting setting=videoSetting;
            if(setting==null){
                setting=new LSOAEVideoSetting();
            }
            VideoBitmapTask videoBitmapGenerator=null;
            for (ImageLayer imageLayer : imageContents) {
                if (imageLayer.getImageId() != null
                        && imageLayer.getImageId().equals(imageId)) {
                    // One VideoBitmapTask is built for the first matching layer and shared by the
                    // rest; an exception while building it returns false at once.
                    if(videoBitmapGenerator==null){
                        try {
                            // Clamps the video window to the layer's duration: if the whole video
                            // or the requested span is longer than the layer, the end becomes
                            // start plus the layer duration. Example: a 5,000,000 us layer, a 10 s
                            // video and a start of 1,000,000 give an end of 6,000,000 us. This
                            // writes into the caller's setting object.
                            if(videoMedia.getDurationUs()> imageLayer.durationUs || (setting.endTimeUs -setting.startTimeUs)> imageLayer.durationUs){
                                setting.endTimeUs=setting.startTimeUs+ imageLayer.durationUs;
                            }
                            videoBitmapGenerator=new VideoBitmapTask(imageId,videoPath,setting.startTimeUs, setting.endTimeUs,this);
                            videoBitmapGenerator.setLooping(setting.isLooping);
                            videoBitmapGenerator.setScaleType(setting.scaleType);
                            videoBitmapGenerator.setPositionInImage(setting.videoPositionInImageX,setting.videoPositionInImageY);
                            videoBitmapGenerator.setScaleInImage(setting.videoScaleInImageWidth,setting.videoScaleInImageHeight);
                            videoBitmapGenerator.setAngleInImage(setting.videoAngleInImage);
                            videoBitmapGenerator.setBackgroundColor(setting.backGroundColor);
                            videoBitmapGenerator.setRotateAngle(setting.rotateAngle);

                        } catch (Exception e) {
                            e.printStackTrace();
                            LSOLog.e("updateVideoBitmap error. ",e);
                            return false;
                        }
                    }
                    // start() is called once per matching layer on the same shared task, and
                    // isSuccess keeps the result of the last setVideoSource call, not the first.
                    videoBitmapGenerator.start();
                    isSuccess=imageLayer.setVideoSource(videoBitmapGenerator);

                }
            }
        }else{
            LSOLog.e("drawable updateVideoBitmap error.video videoPath error. image id:"+imageId+"info is:"+videoMedia.toString());
        }
        if(!isSuccess){
            LSOLog.e("call updateVideoBitmap error . id is "+imageId+"videoPath is :"+videoPath+" LSOAEVideoSetting :"+videoSetting);
        }
        return isSuccess;
    }

    /**
     * 通过路径和图片名称,把视频的某一帧作为当前ae模板某一个图片的内容. <br>
     * @param imageName ae动画内置图片的名称. 不能为空!
     * @param videoPath 视频地址.
     * @param videoSetting 显示视频内容的配置.
     * @return 设置是否成功.
     */
    public boolean setVideoById(String imageName, String videoPath, LSOAEVideoSetting videoSetting){
        boolean isSuccess=false;
        // Matches layers by image name and builds the task with the matched layer's image id; the
        // start and end times are passed on as given, without the clamp to the layer duration used
        // in setVideoByName.
        MediaSource videoMedia=new MediaSource(videoPath);

        if(imageName!=null &&  videoMedia.prepare()){
            VideoBitmapTask videoBitmapGenerator=null;
            LSOAEVideoSetting setting=videoSetting;
            if(setting==null){
                setting=new LSOAEVideoSetting();
            }

            for (ImageLayer imageLayer : imageContents) {
                if (imageLayer.getImageName() != null
                        && imageLayer.getImageName().equals(imageName)) {
                    if(videoBitmapGenerator==null){
                        try {
                            videoBitmapGenerator=new VideoBitmapTask(imageLayer.getImageId(),videoPath, setting.startTimeUs,setting.endTimeUs,this);
                            videoBitmapGenerator.setScaleType(setting.scaleType);
                            videoBitmapGenerator.setLooping(setting.isLooping);
                            videoBitmapGenerator.setBackgroundColor(setting.backGroundColor);
                            videoBitmapGenerator.setRotateAngle(setting.rotateAngle);
                            videoBitmapGenerator.setPositionInImage(setting.videoPositionInImageX,setting.videoPositionInImageY);
                            videoBitmapGenerator.setScaleInImage(setting.videoScaleInImageWidth,setting.videoScaleInImageHeight);
                            videoBitmapGenerator.setAngleInImage(setting.videoAngleInImage);

                        } catch (Exception e) {
                            e.printStackTrace();
                            LSOLog.e("updateVideoBitmap error. ",e);
                            return false;
                        }
                    }
                    // Shared task as in setVideoByName: it is started for each match, and the last
                    // setVideoSource result decides the return value.
                    videoBitmapGenerator.start();
                    isSuccess=imageLayer.setVideoSource(videoBitmapGenerator);
                }
            }
        }else{
            LSOLog.e("Drawalbe updateVideoBitmap error.video videoPath error. image name:"+imageName+"info is:"+videoMedia.toString());
        }
        if(!isSuccess){
            LSOLog.e("call updateVideoBitmapByName error . name is "+imageName+"videoPath is :"+videoPath+" LSOAEVideoSetting :"+videoSetting);
        }
        return isSuccess;
    }

    /**
     * 把另一个AE复合物,作为当前ae动画中某一个图片内容. <br>
     * @param imageId AE动画图片层的id. 注意:不是名称. 不能为空!
     * @param aeCompAsset 另外一个AE模板animationComposition数据.
     * @return  {boolean} 设置是否成功.
     */
    public boolean setImageByAsset(String imageId, LSOAeCompositionAsset aeCompAsset){
        boolean isSuccess=false;
        // startAeRender runs before any layer is searched, so it runs even when no layer has
        // imageId. One CompositionObject is shared by all matching layers, onAttached runs once
        // per match, and the last setCompositionSource result decides the return value.
        aeCompAsset.startAeRender();
        CompositionObject compositionObject=new CompositionObject(aeCompAsset) ;
        for (ImageLayer imageLayer : imageContents) {
            if (imageLayer.getImageId() != null && imageLayer.getImageId().equals(imageId)) {
                isSuccess=imageLayer.setCompositionSource(compositionObject);
                compositionObject.onAttached();
            }
        }
        if(!isSuccess){
            LSOLog.e("call updateImageIdByAeCompAsset error .image id:"+imageId);
        }
        return isSuccess;
    }


    /**
     * 替换AE扩展文件后,AE中的文字和现有的替换文字进行替换.<br>
     * *注意:在AE合成中,输入的字符是否能成功(部分需要买字体才能解析)
     *
     * @param jsonText 在AE的扩展json中定义的text文字,它一般是英文或拼音.<br>
     * @param newText 需要替换的新文字内容. <br>
     * @return 返回替换成功与否. ture替换成功;false替换失败. 一般是没有找到jsonText文字的原始内容.
     */
    public boolean setTextByJson(String jsonText, String newText) {

        boolean isSuccess = false;
        // Replaces the text on every TextLayer whose current text equals jsonText, so duplicate
        // texts all change; afterwards those layers hold newText, so the same jsonText no longer
        // matches them. A null jsonText throws inside the try and the call ends as false.
        if (textLayers != null && textLayers.size() > 0) {
            try {
                for (TextLayer text : textLayers) {
                    if (jsonText.equals(text.getText())) {
                        text.setText(newText);
                        isSuccess=true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } 

        // Overwritten on each call, so a failed call after a successful one sets it back to false
        // and needsTextUpdate can return true again.
        textUpdated=isSuccess;
        
        if(!isSuccess){
        	LSOLog.e("call updateTextWithJsonText error . jsonText is "+jsonText+"newText is :"+newText);
        }
        return isSuccess;
    }


    /**
     * 如果文字有变化,通过这个接口也可以回调,适用于文字过多,需要manager的情况.<br>
     * @param listener 文字需要替换时的回调,借助这个回调,就可以回调出所有的文字内容,然后据此修改文字图片内容.
     */
    public void setTextListener(OnLSOAeTextListener listener){
        // Only stored here; getTextListener hands it out to other code.
        textListener=listener;
    }
    public OnLSOAeTextListener getTextListener() {
        return textListener;
    }

    /**
     * 为指定名称的Image图片设置一个接口,它会在Image更换时回调出来.<br>
     * @param imageName 图片名称.
     * @param listener 图片在每次刷新时的回调接口,
     * */
    public void setImageLayerListenerByName(String imageName,OnLSOAeImageLayerListener listener){
        // Matches the layer name, not the image name used by the bitmap methods; a null imageName
        // matches nothing, and no result is reported when nothing matches.
        for(ImageLayer image:imageContents){
            if(image.getLayerName()!=null && image.getLayerName().equals(imageName)){
                image.setListener(listener);
            }
        }
    }

    /**
     * 为指定id的Image图片设置一个接口,它会在Image更换时回调出来.<br>
     * @param imageId 图片id.
     * @param listener 图片在每次刷新时的回调接口,
     * */
    public void setImageLayerListenerById(String imageId,OnLSOAeImageLayerListener listener){
        // Matches by image id; as with the name version, nothing reports whether any layer
        // matched.
        for(ImageLayer image:imageContents){
            if(image.getImageId()!=null && image.getImageId().equals(imageId)){
                image.setListener(listener);
            }
        }
    }
    /**
     * 设置字体路径,一些AE模板,使用的字体无法在系统中找到,需要增加字体文件.<br>
     * @param fontFolderPath 字体文件所在的文件夹.<br>
     */
    public void setFontFolder(String fontFolderPath){
        if(fontFolderPath!=null){
            // getTextManager creates the manager on first use, so calling this before any other
            // text work still records the folder.
            TextManager manager=getTextManager();
            if(manager==null){
                return ;
            }
            manager.setFontFolder(fontFolderPath);
        }
    }
    /**
     * 得到AE的内部图片资源.<br>
     *@return 返回内部的map结构.
     * */
    public Map<String, LSOAeImage> getImages() {
        if(composition !=null){
            // Returns the composition's own map, so changes made to it reach the composition; null
            // without a composition.
            return composition.getImages();
        }else{
            return null;
        }
    }

    /**
     * 返回当前所有的文字. 有可能获取不到.
     * */
    public java.util.List<LSOAeText> getTexts() {
        if(composition !=null){
            // The list is built only once. Text layers inside pre-comps come first and top-level
            // text layers after them, each read from the first keyframe of its text frame only, so
            // later keyframe values are not included. The justification passed on is the
            // document's value minus one.
            if(textList == null){
                java.util.List<LSOAeText> result=new ArrayList<LSOAeText>();
                java.util.List<java.util.List<Layer>> tmpList=composition.getPrecompLayers();
                if(tmpList!=null && tmpList.size()>0){
                    for (java.util.List<Layer> list : tmpList) {
                        for (Layer layer: list) {
                            if(layer.getLayerType() == LayerType.Text){
                                TextDocument textDocument=layer.getTextFrame().getFirstKeyframe().getValue();
                                LSOAeText text=new LSOAeText(layer.getName(),layer.getRefId(),textDocument.text,
                                        textDocument.fontName,textDocument.size,textDocument.justification-1,
                                        textDocument.tracking,textDocument.lineHeight,textDocument.baselineShift,
                                        textDocument.color,textDocument.strokeColor,
                                        textDocument.strokeWidth,textDocument.strokeOverFill
                                );
                                result.add(text);
                            }
                        }
                    }
                }
            
                // Top-level text layers are appended after all pre-comp text layers, using the
                // same first-keyframe fields.
                for (Layer layer: composition.getLayers()) {
                	if(layer.getLayerType() == LayerType.Text){
                    TextDocument textDocument=layer.getTextFrame().getFirstKeyframe().getValue();
                        LSOAeText text=new LSOAeText(layer.getName(),layer.getRefId(),textDocument.text,
                                textDocument.fontName,textDocument.size,textDocument.justification-1,
                                textDocument.tracking,textDocument.lineHeight,textDocument.baselineShift,
                                textDocument.color,textDocument.strokeColor,
                                textDocument.strokeWidth,textDocument.strokeOverFill
                        );
                        result.add(text);
                	}
                }
                // Cached, so later calls return this same list.
                textList=result;
            }
            return textList;
        }else{
            return null;
        }

    }

    public Typeface getTypeface(String fontFamily, String style) {
        // Font lookup goes through the TextManager, which is created on the first call.
        TextManager t=getTextManager();
        if(t!=null){
            return t.getTypeface(fontFamily, style);
        }else{
            return null;
        }
    }

    private TextManager getTextManager() {
        // Created on first use with the listener stored at that moment; later changes reach it
        // through setFontAssetListener.
        if(textManager==null){
            textManager = new TextManager(fontAssetListener);
        }
        return textManager;
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        // A child drawable's invalidation is passed on with this drawable as the source, so the
        // host's callback sees the drawable it was given.
        final Callback callback = getCallback();
        if (callback == null) {
            return;
        }
        callback.invalidateDrawable(this);
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        // Schedule requests are forwarded the same way, passing this instead of the child
        // drawable.
        final Callback callback = getCallback();
        if (callback == null) {
            return;
        }
        callback.scheduleDrawable(this, what, when);
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        // Unschedule requests also name this drawable, so they pair with the requests forwarded by
        // scheduleDrawable.
        final Callback callback = getCallback();
        if (callback == null) {
            return;
        }
        callback.unscheduleDrawable(this, what);
    }

    /**
     * 释放所有图片层和合成层占用的资源.<br>
     * */
    public void releaseResources(){
        // Releases every image layer and then the root layer; the lists and the composition
        // reference are kept as they are.
        if(imageContents!=null){
            for (ImageLayer imageLayer : imageContents) {
               imageLayer.release();
            }
        }
        if(compositionLayer!=null){
            compositionLayer.release();
        }
    }
}
