/*
 * Holds one layer's source size, timing, placement and colour/filter settings, and runs the
 * per-frame GPU path that turns an incoming texture into the drawn layer. A subclass first calls
 * setOriginalSource and then setCompAndViewSize, which creates the LayerTransform renderer;
 * initLayer needs that renderer. Each frame, prepareFrameBuffers stores the source texture id,
 * drawLayer runs it through applyFilters and the renderer, and renderOutput draws the result into
 * the ViewportRenderer. Setters called from other threads only queue work in lists, flags and a
 * mask state guarded by lock and edLayerMaskFilterLock; applyFilters carries that work out.
 * releaseResources frees the GPU objects and clears the initialized flag.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Surface;
import android.view.View;

import com.lansosdk.LanSongFilter.LanSongMaskBlendFilter;
import com.lansosdk.LanSongFilter.LanSongBlurFilter;
import com.lansosdk.LanSongFilter.LanSongFilter;
import com.lansosdk.LanSongFilter.LanSongGaussianBlurFilter;
import com.lansosdk.box.matting.BitmapFilter;
import com.lansosdk.box.matting.GreenMattingFilter;
import com.lansosdk.box.matting.PassThroughFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 图层基类: 传入视频源(MP4/ 图片/摄像头) ,然后绘制出来.<br>
 *
 **/
public abstract class LSOCamLayer implements ILayerInterface {
	/**
	 * 请注意，继承的图层内部, 一定要调用: <br>
	 * <br>
	 * setCompAndViewSize(int compWidth, int compHeight, int editorWidth, int editorHeight);这个方法. 初始化: compWidth, compHeight<br>
	 * <br>
	 * 并且 <br>
	 * <br>
	 * setOriginalSource(String path, int w, int h, long durationUs);  设置初始的相关信息
	 */

	private int layerType; // 图层的类型.
	/**
	 * Last mode applied by setScaleType; drawLayer applies it again after a composition resize
	 * unless it is NONE, and setScaledValue sets it back to NONE so a manual size is not
	 * overwritten on resize.
	 */
	protected LSOScaleType scaleType = LSOScaleType.NONE;

	/**
	 * Passed to every filter node, colour filter, beauty chain and helper layer created later, so
	 * it should be set before any of those are built.
	 */
	private Context context;
	private String tag = null; // 图层的tags
 
	private String originalPath = null;
	protected int originalWidth; // 图层内容的宽度.
	protected int originalHeight; // 图层内容的高度.
	protected int compWidth; // 输出合成的宽度.
	protected int compHeight; // 输出合成的高度
	private int viewWidth; // 输出到的View的显示的宽度.
	private int viewHeight; // 输出到的View的显示的高度.
	
	/**
	 * Upper bound for currentTimeUs in isActiveAtTime, and the end of display while looping in
	 * getDisplayDurationUs.
	 */
	private long endTimeUs;
	
	/**
	 * Composition time of the frame being drawn; applyFilters subtracts compStartTimeUs for
	 * filters but passes this raw value to animations and effects.
	 */
	protected long currentTimeUs = 0;

	/**
	 * 用户自定的object.
	 */
	private Object userObject = null;

	/**
	 * When true, releaseResources does not call onReleaseOnGPU on the texture listener.
	 */
	private boolean skipReleaseCallback = false;

	/**
	 * Created once by setCompAndViewSize and set to null by releaseResources; setters that test
	 * for null do nothing while it is absent, but setPosition, initLayer and drawLayer need it to
	 * exist.
	 */
	LayerTransform renderer; // 用于渲染到合成中.

	protected float layerWidth; // 渲染后的大小.一般和 originalWidth相同.
	protected float layerHeight; // 渲染后的大小,一般和originalHeight相同.
	/**
	 * Written together with layerWidth by setScaleType and setScaledValue, so the two pairs hold
	 * the same values in this class.
	 */
	private float scaleWidth;
	private float scaleHeight;
	private float rotation; // 旋转角度.

	private float positionX; // 在合成内,图层的中心坐标位置
	private float positionY;
	
	/**
	 * Size picked by the last setScaleType; resetLayout restores the layer to it, and it stays 0
	 * until setScaleType has run once.
	 */
	private float fitWidth;
	private float fitHeight;

	private long compStartTimeUs = 0; // 相对与合成视图的开始时间

	private long pendingTimeUs = 0;

	/**
	 * When true the layer stays active until endTimeUs instead of for durationUs;
	 * setDisplayDurationUs and setCutDurationUs turn it off.
	 */
	private AtomicBoolean looping = new AtomicBoolean(false);

	/**
	 * Display length in microseconds: the full source length after setOriginalSource, then
	 * replaced by setDisplayDurationUs or by the cut range.
	 */
	private long durationUs;
	protected long originalDurationUs; // 原始的媒体内容的时长, 单位微秒

	private int frameCounter = 0;

	private long cutEndTimeUs = 0; // 剪切的结束时间.
	private long cutStartTimeUs = 0; // 剪切的开始时间.

	public OnLayerTextureOutListener onLayerTextureOutListener;

	/**
	 * Created unsized in the constructor, sized by initLayer, rebuilt by renderOutput when the
	 * view size changes, and replaced by a fresh unsized one in releaseResources.
	 */
	private ViewportRenderer frameBuffer;

	private AtomicBoolean selected = new AtomicBoolean(false); // 是否被选择.默认是false
	private AtomicBoolean touchEnabled = new AtomicBoolean(true); // 是否能touch,默认是true
	private AtomicBoolean touching = new AtomicBoolean(false); // 是否正在touch

	/**
	 * Texture id handed from prepareFrameBuffers to drawLayer to renderOutput; -1 makes drawLayer
	 * and renderOutput skip their work.
	 */
	private int lastFilterId;

	/**
	 * Makes initLayer run its setup only once; releaseResources sets it back to false.
	 */
	protected AtomicBoolean initialized = new AtomicBoolean(false);

	private LayerEventListener touchHandler = null;
	private EdgeHandler edgeHandler = null;

	/**
	 * Remembers whether the last isActiveAtTime check passed, so onDeactivated runs once on the
	 * change from active to inactive.
	 */
	private AtomicBoolean active = new AtomicBoolean(false);

	/**
	 * Holds only View.VISIBLE or View.INVISIBLE; setVisibility maps any other value to VISIBLE.
	 */
	private AtomicInteger visibility = new AtomicInteger(View.VISIBLE); // 是否显示.

	private float touchRotateAngle = 0.0f;

	private boolean isMirrorX = false; // 是否横向翻转.
	private boolean isMirrorY = false; // 是否纵向翻转.

	// 位置设定;
	private LSOLayerPosition positionMode = LSOLayerPosition.NONE;
	/**
	 * One-shot flag set by setPosition(LSOLayerPosition) so its nested setPosition(x, y) keeps
	 * positionMode; any direct setPosition(x, y) resets the mode to NONE.
	 */
	private boolean isSetPosition = false;

	private boolean useTexture = false;

	/**
	 * Updated only while renderer exists, so a value set before setCompAndViewSize is not kept.
	 */
	private float opacityPercent = 1.0f; // 不透明度,默认是1

	/**
	 * Created on first use by ensureColorFilter and then run on every frame by applyFilters, even
	 * when all values are back at 1.0.
	 */
	private FilterAdjuster colorAdjustFilter = null; // 亮度调整.

	/**
	 * Created by setBeautyLevel(float); once created it runs on every frame, also after a level of
	 * 0 disabled it.
	 */
	private BeautyFilterChain beautyFilter;

	/**
	 * Cached values returned by the getters; 1.0 is the documented neutral value and the range is
	 * 0 to 2.
	 */
	private float brightnessPercent2X = 1.0f;
	private float contrastPercent2X = 1.0f;
	private float saturationPercent2X = 1.0f;
	private float whiteBalancePercent2X = 1.0f;
	private float huePercent2X = 1.0f;
	private float exposurePercent2X = 1.0f;
	private float sharpPercent2X = 1.0f;

	private float beautyLevel = 0.0f;

	/**
	 * Guards the three filter lists, effects, animations and the lazy creation of the colour and
	 * beauty filters, which callers change from other threads while applyFilters reads them.
	 */
	private Object lock = new Object();
	/**
	 * Nodes queued by setFilter and addFilter; applyFilters moves them into activeFilters on the
	 * next frame.
	 */
	private List<FilterRenderer2> pendingFilters = new ArrayList<FilterRenderer2>();
	/**
	 * Nodes waiting to be destroyed; applyFilters takes them out of activeFilters and destroys
	 * them on the next frame.
	 */
	private List<FilterRenderer2> removedFilters = new ArrayList<FilterRenderer2>();
	/**
	 * Filter chain drawn in list order on every frame; it is only changed inside applyFilters and
	 * releaseResources, or under lock by setFilter and removeAllFilter.
	 */
	private List<FilterRenderer2> activeFilters = new ArrayList<FilterRenderer2>();

	private List<LSOEffect> effects = new ArrayList<LSOEffect>();
	private List<LSOAnimation> animations = new ArrayList<LSOAnimation>();
	/**
	 * Chooses whether the green-matting nodes run before the listener and filters or after the
	 * effects.
	 */
	private boolean isAfterDoGreenMatting = false;

	private AtomicBoolean markRemove = new AtomicBoolean(false);



	private AtomicBoolean setBeautyLevelFlag = new AtomicBoolean(false);

	// 绿色背景的抠图滤镜
	private GreenMattingFilter edLayerGreenMattingFter;

	/**
	 * Read on each frame by applyFilters, which builds the matting nodes when it is true and
	 * destroys them when it is false.
	 */
	private AtomicBoolean isEnableGreenMatting = new AtomicBoolean(false); // 是否开启绿幕抠图

	/**
	 * Matting chain built by applyFilters: a GreenMattingFilter, a PassThroughFilter and a
	 * BitmapFilter fed a black bitmap, run in that order.
	 */
	private ArrayList<FilterRenderer2> edLayerFilterNodes = new ArrayList<FilterRenderer2>();

	private int edLayerGreenMattingRGBLevel = TimeUtil.DEFAULT_GREEN_MATTING_LEVEL; // 绿色抠图的值,

	private float edLayerGreenMattingColorHold = TimeUtil.DEFAULT_GREEN_MATTING_VALUE;

	/**
	 * Mask node drawn last in applyFilters; built and destroyed only there and in
	 * releaseResources.
	 */
	private FilterRenderer2 edLayerMaskFilterNode = null; // 遮罩层.

	/**
	 * Guards the mask bitmap, the mask state and the mask node between the setter threads and
	 * applyFilters.
	 */
	private Object edLayerMaskFilterLock=new Object();
	
	private Bitmap edLayerMaskBitmapToTexture = null; // 做为遮罩的,会在渲染线程从gpu到texture上.

	/**
	 * 0 means nothing pending; applyFilters carries out a pending 1 or 2 and always resets it to
	 * 0.
	 */
	private int edLayerMaskBitmapState = 0; // 1: 设置遮罩; 2: 取消遮罩.

	private boolean edLayerRecycleBitmap = false; // 是否回收做为Mask的Bitmap.

	private AtomicBoolean edLayerCutRectStatus = new AtomicBoolean(true);

	/**
	 * Helper layer created by prepareFrameBuffers while edLayerBlurStatus is true and released
	 * when it turns false.
	 */
	private BlurLayer edLayerBlurForEditorImageFilter = null; // 用于编辑和导出用的模糊对象.
	
	private float edLayerBlurLevel = 0.0f; // 模糊层的比例
	private AtomicBoolean edLayerBlurStatus = new AtomicBoolean(false); // 是否开启模糊.

	/**
	 * Helper layer created by prepareFrameBuffers while edBlurASpectFillOverlayStatus is true and
	 * released when it turns false.
	 */
	private VideoSourceLayer bitmapBlurEditorOverLayFilter = null; // 用于填充视频节点的

	private AtomicBoolean edBlurASpectFillOverlayStatus = new AtomicBoolean(false); // 是否开启填充效果.

	private BitmapAsset edLayerTextureHolder = null; // 当为Bitmap时的源

	protected LSOCamLayer(int type) {
		layerType = type;
		// The frame buffer starts unsized; initLayer gives it the view size.
		frameBuffer = new ViewportRenderer();
	}
	
	protected final void setContext(Context thiz){
		context=thiz;
	}

	/**
	 * 设置原始的内容属性
	 * 
	 * @param path
	 * @param w
	 * @param h
	 * @param durationUs
	 */
	protected final void setOriginalSource(String path, int w, int h, long durationUs) {
		// Also resets the cut end to the full length, the drawn size to the source size and the
		// rotation to 0, while cutStartTimeUs is left as it was; for a 1920x1080 source of 5 s,
		// durationUs and cutEndTimeUs both become 5000000.
		originalPath = path;
		originalWidth = w;
		originalHeight = h;

		originalDurationUs = durationUs;

		cutEndTimeUs = durationUs;

		layerWidth = originalWidth;
		layerHeight = originalHeight;
		rotation = 0;
		this.durationUs = durationUs;
	}

	/**
	 * 图层的原始宽度.
	 */
	public int getOriginalWidth() {
		return originalWidth;
	}

	/**
	 * 图层的原始高度.
	 * 
	 */
	public int getOriginalHeight() {
		return originalHeight;
	}
	
	/**
	 * 获取图层类型.
	 * @return
	 */
	public int getLayerType(){
		return layerType;
	}

	/**
	 * 判断是否为MV图层.
	 * 
	 * @return
	 */
	 public boolean isMVLayer(){
		 if(layerType==5){
			 return true;
		 }
		 return false;
	 }

	/**
	 * 判断是否为Bitmap图层.
	 * 
	 * @return
	 */
	public boolean isBitmapLayer() {
		if (layerType == 3) {
			return true;
		}
		return false;
	}

	/**
	 * 判断是否为摄像头图层.
	 * 
	 * @return
	 */
	public boolean isCameraLayer() {
		if (layerType == 8) {
			return true;
		}
		return false;
	}

	/**
	 * 是否是视频图层.
	 * @return 
	 */
	public boolean isVideoLayer() {
		if (layerType == 7) {
			return true;
		}
		return false;
	}

	/**
	 * Empty hook in this class.
	 */
	protected void onPrepare() {

	}

	/**
	 * 获得内部的原始视频/Bitmap文件的路径.
	 * 
	 * @return
	 */
	public String getOriginalPath() {
		return originalPath;
	}

	/**
	 * 得到原始的 文件时长,单位:us
	 * 
	 * @return
	 */
	 public long getOriginalDurationUs(){
		return originalDurationUs;
	  };

	/**
	 * 设置一个object,用于返回时候的索引.
	 */
	public void setUserObject(Object obj) {
		userObject = obj;
	}

	public Object getUserObject() {
		return userObject;
	}

	/**
	 * Sets the bound used to clamp currentTimeUs in isActiveAtTime and to end a looping layer in
	 * getDisplayDurationUs.
	 */
	protected final void setEndTimeUs(long endTime) {
		endTimeUs = endTime;
	}

	public int getLayerIndex() {
		// Always 0 in this class.
		return 0;
	}

	/**
	 * 获得图层的播放时长.按循环和非循环分别处理.
	 */
	public long getDisplayDurationUs() {
		// When looping, the layer plays until the layer end time. Otherwise it uses durationUs as
		// set by setOriginalSource, setDisplayDurationUs or setCutDurationUs.
		if (looping.get()) {
			// For a layer starting at 2 s with an end time of 10 s, a looping layer reports
			// 8000000.
			return endTimeUs - compStartTimeUs;
		} else {
			return durationUs;
		}
	}

	public Surface getSurface() {
		// The base layer has no input surface and returns null.
		return null;
	}

	public void switchBitmap(Bitmap source, boolean recyle) {
		if (layerType == 3) {
			LSOLog.e("switch bitmap error. current layer type is :" + layerType);
		}
	}
	
	public void pushNV21Data(byte[] binaryData, int format, boolean flip,boolean isFirstFrame) {
		// The base version only logs an error and ignores the data.
		LSOLog.e("pushNV21Data error. current layer type is :" + layerType);
	}

	public long getThumbnailDurationUs() {
		return 0;
	}

	/**
	 * 设置此图层显示的时间. 该方法: 对视频无效,请用setCutStartTimeUs() setCutEndTimeUs()实现.
	 * 
	 * @param time
	 */
	public void setDisplayDurationUs(long time) {
		// Types 1 and 7 are refused with a log; for all others the new length also turns looping
		// off.
		if (layerType == 1 || layerType == 7) {
			LSOLog.e("video not support setLayerDurationUs. \u89c6\u9891\u4e0d\u652f\u6301\u8bbe\u7f6e\u56fe\u5c42\u65f6\u957f, \u8bf7\u7528setCutStartTimeUs\u6216 setCutEndTimeUs");
		} else {
			looping.set(false);
			durationUs = time;
		}
	}

	public long getStartTimeOfComp() {
		return compStartTimeUs;
	}

	/*
	 * 设置图层的剪切时间,起始和结束.
	 * 
	 * @param cropStartTimeUs
	 * 
	 * @param cropEndTimeUs
	 */
	public void setCutDurationUs(long cropStartTimeUs, long cropEndTimeUs) {
		if (layerType == 7 || layerType == 1) {
			// An end at or before the start is ignored without a log; an end past the source is
			// clamped, so a 5 s source cut from 1 s to 8 s keeps 1 s to 5 s and durationUs becomes
			// 4000000.
			if (cropEndTimeUs > cropStartTimeUs) {

				long endTime = cropEndTimeUs;
				if (cropEndTimeUs > originalDurationUs) {
					endTime = originalDurationUs;
				}
				looping.set(false);

				cutStartTimeUs = cropStartTimeUs;
				cutEndTimeUs = endTime;
				durationUs = endTime - cropStartTimeUs;
				edLayerCutRectStatus.set(true);
			}
		} else {
			LSOLog.e("setCutEndTimeUs error. layer type is not video ");
		}

	}

	/*
	 * 获取图层的剪切时间, 开始时间
	 */
	public long getCutStartTimeUs() {
		return cutStartTimeUs;
	}

	/*
	 * 获取图层的剪切时间, 结束时间
	 */
	public long getCutEndTimeUs() {
		return cutEndTimeUs;
	}

	public void setCropRect(LSORect rect) {
		if (layerType == 7 || layerType == 1) {

		} else {
			LSOLog.e("setCropRect error. only video layer support.");
		}
	}

	/**
	 * 设置图层的数据接收者
	 * 
	 * @param listener
	 */
	 public void setOnLayerTextureOutListener(OnLayerTextureOutListener listener){
		onLayerTextureOutListener = listener;
	 }

	protected final void setSkipReleaseCallback() {
		// Once set, releaseResources no longer calls onReleaseOnGPU on the listener.
		skipReleaseCallback = true;
	}

	/**
	 * 设置是否循环.
	 */
	public void setLooping(boolean isloop){
		// durationUs is left unchanged; the flag only changes getDisplayDurationUs and the end
		// check in isActiveAtTime.
		looping.set(isloop);
	}

	/**
	 * 设置合成和View的大小, 并初始化底层的渲染对象.
	 */
	protected final void setCompAndViewSize(int compWidth, int compHeight, int editorWidth, int editorHeight) {

		// The layer is centred in the composition, so a 720x1280 composition puts it at (360,
		// 640).
		this.compWidth = compWidth;
		this.compHeight = compHeight;
		positionX = compWidth / 2.0f; // 设置图层默认在合成的位置.
		positionY = compHeight / 2.0f;

		viewWidth = editorWidth;
		viewHeight = editorHeight;

		// The renderer is created only on the first call, using the source size, so
		// setOriginalSource must come first; later calls only change compWidth and compHeight, and
		// drawLayer resizes the renderer when it notices the difference.
		if (renderer == null) {
			renderer = new LayerTransform(originalWidth, originalHeight, this.compWidth, this.compHeight);
		}

		// Helper layers that already exist are given the new composition and view sizes.
		if (edLayerBlurForEditorImageFilter != null) {
			edLayerBlurForEditorImageFilter.setViewport(this.compWidth, this.compHeight, viewWidth, viewHeight);
		}

		if (bitmapBlurEditorOverLayFilter != null) {
			bitmapBlurEditorOverLayFilter.setViewport(this.compWidth, this.compHeight, viewWidth, viewHeight);
		}
	}

	/**
	 * 恢复到第一帧画面,相关的旋转,缩放,位移等属性恢复. 不恢复相关的滤镜.
	 */
	public void resetLayout() { 
		// Goes through setScaledValue, which sets scaleType to NONE, and uses fitWidth and
		// fitHeight, which are 0 if setScaleType never ran; setPosition needs the renderer.
		setPosition(compWidth/2.0f,compHeight/2.0f);
		setScaledValue(fitWidth,fitHeight);
		setRotation(0.0f);
		setOpacityPercent(1.0f);
	}

	/**
	 * 获得图层的中心点在View中的坐标
	 * 
	 * @return
	 */
	@Override
	public LSOPoint getCenterPositionInView() {
		// Scales composition coordinates to view coordinates: a 720x1280 composition shown in a
		// 360x640 view maps the centre (360, 640) to (180, 320).
		float scaleX = (float) (viewWidth) / compWidth;
		float scaleY = (float) (viewHeight) / compHeight;

		float x = positionX * scaleX;
		float y = positionY * scaleY;
		LSOPoint point = new LSOPoint(x, y);

		return point;
	}

	/**
	 * 设置图层的中心点在View中的坐标
	 * 
	 * @param x
	 * @param y
	 */
	@Override
	public void setCenterPositionInView(float x, float y) {
		// Inverse of getCenterPositionInView: in the same setup a view point (180, 320) becomes
		// (360, 640) in the composition before setPosition is called.
		float scaleX = (float) (compWidth) / (float) viewWidth;
		float scaleY = (float) (compHeight) / (float) viewHeight;

		float comp_x = x * scaleX;
		float comp_y = y * scaleY;

		setPosition(comp_x, comp_y);
	}

	/**
	 * 获取图层在合成中的位置,位置包括x y w h
	 * 
	 * @return
	 */
	public LSORect getCurrentRectInComp() {
		float scaleX = 1.0f;
		float scaleY = 1.0f;

		// Turns the stored centre into a top-left corner: centre (360, 640) with size 720x405
		// gives x = 0 and y = 437.5; the scale factors of 1 leave it unchanged.
		float x = (positionX - layerWidth / 2);
		float y = (positionY - layerHeight / 2);

		return new LSORect(x * scaleX, y * scaleY, layerWidth, layerHeight);
	}

	/**
	 * 获取图层在View中显示成的位置,位置包括x y w h
	 */
	@Override
	public LSORect getCurrentRectInView() {
		float scaleX = (float) (viewWidth) / compWidth;
		float scaleY = (float) (viewHeight) / compHeight;

		// Same rectangle as getCurrentRectInComp, with position and size multiplied by the
		// view-to-composition ratio.
		float x = (positionX - layerWidth / 2);
		float y = (positionY - layerHeight / 2);

		return new LSORect(x * scaleX, y * scaleY, layerWidth * scaleX, layerHeight * scaleY);
	}

	/**
	 * 设置此图层为选择状态.
	 * 
	 * @param checked
	 */
	public void setSelected(boolean checked) {
		// The flag is stored even without a renderer; only the soft edge drawing needs one.
		selected.set(checked);
		if (renderer != null) {
			renderer.setSoftEdge(checked);
		}
	}

	/**
	 * 设置选择框的颜色.
	 * 
	 * @param color
	 */
	public void setSelectedColor(int color) {
		if (renderer != null) {
			int r = Color.red(color);
			int g = Color.green(color);
			int b = Color.blue(color);

		}
	}

	/**
	 * 当前此图层是否被选中状态,默认是false.
	 * 
	 * @return true:代表此图层被选中,false:默认.
	 */
	public boolean isSelected() {
		return selected.get();
	}

	/**
	 * 是否能被触摸拉动,默认是true, 外部可以控制.<br>
	 * 当对于合成的图层不能编辑的时候可以用这个方法控制.<br>
	 * 
	 * @param checked
	 */
	public void setTouchEnable(boolean checked) {
		// Turning touch off also turns the soft edge off but leaves the selected flag as it is.
		touchEnabled.set(checked);
		if (!checked) {
			if (renderer != null) {
				renderer.setSoftEdge(false);
			}
		}
	}

	/**
	 * 当前图层能否被触摸
	 * 
	 * @return
	 */
	public boolean getTouchEnable() {
		return touchEnabled.get();
	}

	/**
	 * 图层是否正在被拉动,在移动的时候使用.
	 * 
	 * @param check
	 */
	public void setTouching(boolean check) {
		touching.set(check);
	}

	/**
	 * 是否正在被拉动.
	 * 
	 * @return
	 */
	public boolean isTouching() {
		return touching.get();
	}

	/*
	 * 初始化底层的渲染对象.
	 */
	protected int initLayer() {
		// Returns early while initialized; releaseResources clears the flag, and because it also
		// drops the renderer, setCompAndViewSize must run again before this method.
		if (initialized.get()) {
			return 0;
		}

		initialized.set(true);

		renderer.resetEffect();

		frameBuffer.setSize(viewWidth, viewHeight);

		return 0;
	}

	public boolean isInit() {
		return initialized.get();
	}

	/*
	 * 此方法用于绘制的时候,看是否能被绘制.
	 */
	protected boolean isRenderDisabled() {
		// Always false in this class.
		return false;
	}

	protected final boolean setCurrentTimeUs(long _currentTime) {
		currentTimeUs = _currentTime;
		// Always returns true.
		return true;
	}

	protected final void prepareFrameBuffers(int textureId) {
		// Keeps the raw source texture id that drawLayer starts from.
		lastFilterId = textureId;

		if (edLayerBlurStatus.get()) { // 开启模糊了.

			// The blur helper is built once when blur turns on, taking the blur level stored at
			// that time; later level changes reach it through setBackGroundBlurLevel.
			if (edLayerBlurForEditorImageFilter == null) {
				edLayerBlurForEditorImageFilter = new BlurLayer(context);
				
				edLayerBlurForEditorImageFilter.setSource(null, originalWidth, originalHeight,
						durationUs);
				edLayerBlurForEditorImageFilter.init();
				edLayerBlurForEditorImageFilter.setViewport(compWidth, compHeight, viewWidth, viewHeight);
				edLayerBlurForEditorImageFilter.draw();

				edLayerBlurForEditorImageFilter.setBlurFactor(edLayerBlurLevel);
			}

		} else {
			if (edLayerBlurForEditorImageFilter != null) {
				edLayerBlurForEditorImageFilter.release();
				edLayerBlurForEditorImageFilter = null;
			}
		}

		if (edBlurASpectFillOverlayStatus.get()) {

			// An overlay whose source field is set is released here and rebuilt below with a null
			// source.
			if (bitmapBlurEditorOverLayFilter != null && (null != bitmapBlurEditorOverLayFilter.source)) {
				bitmapBlurEditorOverLayFilter.release();
				bitmapBlurEditorOverLayFilter = null;
			}

			if (bitmapBlurEditorOverLayFilter == null) {

				bitmapBlurEditorOverLayFilter = new VideoSourceLayer(context, null);
				bitmapBlurEditorOverLayFilter.init();
				bitmapBlurEditorOverLayFilter.setViewport(compWidth, compHeight, viewWidth, viewHeight);
				bitmapBlurEditorOverLayFilter.draw();
				
			}
		} else {
			if (bitmapBlurEditorOverLayFilter != null) {
				bitmapBlurEditorOverLayFilter.release();
				bitmapBlurEditorOverLayFilter = null;
			}
		}

		if (edLayerBlurForEditorImageFilter != null) {
			// The blur helper receives the raw source texture, not the filtered result.
			edLayerBlurForEditorImageFilter.setFilterId(textureId);
		}
	}

	/**
	 * 绘制图层: 先处理滤镜, 再按合成的大小绘制.
	 */
	protected void drawLayer() {
		// Nothing is drawn until prepareFrameBuffers has stored a texture id other than -1.
		if(lastFilterId==-1){
			LSOLog.e("drawFBO last filter id  is -1. error.");
			return ;
		}
		
		lastFilterId = applyFilters(lastFilterId);

		// When the composition size changed, the renderer is resized and the last scale mode
		// applied again, so the fitted size is computed for the new composition.
		if (compWidth != renderer.getWidth() || compHeight != renderer.getHeight()) { // 根据输出合成的分辨率设置.
			renderer.resize(compWidth, compHeight);

			if (scaleType != LSOScaleType.NONE) {
				setScaleType(scaleType);
			}
		}
		// The renderer returns the id of the transformed texture, which renderOutput then draws.
		lastFilterId = renderer.draw(lastFilterId);
		
		if(lastFilterId==-1){
			LSOLog.e(" last filter id  is -1. error.");
		}
		if (edLayerBlurForEditorImageFilter != null) {
			edLayerBlurForEditorImageFilter.draw();
		}

		if (bitmapBlurEditorOverLayFilter != null) {
			bitmapBlurEditorOverLayFilter.draw();
		}
	}

	/*
	 * 重置GPU绘制内容相关的设置.
	 */
	protected final void resetRenderer() {
		if (renderer != null) {
			renderer.startDraw();
		}
	}

	/*
	 * 把当前的渲染内容绘制到输出上.
	 */
	protected void renderOutput() {
		// Does nothing when drawLayer left -1 as the texture id.
		if (frameBuffer == null) {
			return;
		}
		
		if(lastFilterId==-1){
			return ;
		}

		// A view size change replaces the frame buffer with a new one of the current view size.
		if ((frameBuffer.getWidth() != viewWidth) || (frameBuffer.getHeight() != viewHeight)) {
			frameBuffer.release();
			frameBuffer = null;
			frameBuffer = new ViewportRenderer();
			frameBuffer.setSize(viewWidth, viewHeight);
		}

		// The helper layers are flushed before the layer's own texture is drawn into the frame
		// buffer.
		if (edLayerBlurForEditorImageFilter != null) {
			edLayerBlurForEditorImageFilter.flushFrame();
		}
		if (bitmapBlurEditorOverLayFilter != null) {
			bitmapBlurEditorOverLayFilter.flushFrame();
		}
		frameBuffer.drawTexture(lastFilterId);
	}

	/**
	 * 当前绘制内容开始记录的方法.
	 */
	protected final void beginFrame() {
		if (frameBuffer != null) {
			frameBuffer.start();
		}
	}

	/**
	 * 当前绘制内容结束的方法.
	 * 
	 */
	protected final void endFrame() {
		if (frameBuffer != null) {
			frameBuffer.stop();
		}
	}

	/**
	 * 当前绘制内容开始记录的方法.
	 */
	protected final void beginFrameCapture() {
		// Makes the same start and stop calls on the frame buffer as beginFrame and endFrame.
		if (frameBuffer != null) {
			frameBuffer.start();
		}
	}

	/**
	 * 当前绘制内容结束的方法.
	 * 
	 */
	protected final void endFrameCapture() {
		if (frameBuffer != null) {
			frameBuffer.stop();
		}
	}

	/**
	 * 设置图层, 在总合成中的开始时间.
	 * 
	 * @param time
	 */
	public void setStartTimeOfComp(long time) {
		// Negative times are ignored without a log, so the previous start time is kept.
		if (time >= 0) {
			compStartTimeUs = time;
		}
	}

	/**
	 * 设置图层的tag
	 * 
	 * @param tag
	 */
	public void setTag(String tag) {
		this.tag = tag;
	}

	/**
	 * 获取图层的tag
	 * 
	 * @return
	 */
	public String getTag() {
		return tag;
	}

	/**
	 * 判断图层在当前时间是否处于显示的时间段内. 不可见时返回false.
	 * 
	 * @return
	 */
	protected final boolean isActiveAtTime() {
		// An invisible layer returns false at once, without running onDeactivated or clearing the
		// active flag.
		if (visibility.get() == View.INVISIBLE) {
			return false;
		}

		// Writes back to currentTimeUs, so filters and effects later see the clamped time.
		if (currentTimeUs > endTimeUs) {
			currentTimeUs = endTimeUs;
		}

		// Bounds are inclusive: starting at 1 s with a 3 s length, the layer is active from 1 s to
		// 4 s; at 4.5 s it is inactive and onDeactivated runs once.
		if (currentTimeUs >= compStartTimeUs
				&& (looping.get() || currentTimeUs <= (compStartTimeUs + durationUs))) {

			active.set(true);
			return true;
		}
		if (active.get()) {
			onDeactivated();
			active.set(false);
		}
		return false;
	}

	/**
	 * Empty hook called by isActiveAtTime when the layer stops being active.
	 */
	protected void onDeactivated() {

	}

	/**
	 * 以什么样的比例显示. 当为视频/图片的时候.
	 * 
	 * @param type
	 */
	public void setScaleType(LSOScaleType type) {
		// The fitted size comes from TimeUtil.fitInside, TimeUtil.fitSize, the composition size or
		// the source size; the layer position is not changed, and the size fields are updated even
		// without a renderer.
		scaleType = type;

		Vector2 fitSize = null;
		if (scaleType == LSOScaleType.VIDEO_SCALE_TYPE) {
			fitSize = TimeUtil.fitInside(originalWidth, originalHeight, compWidth, compHeight);
		} else if (scaleType == LSOScaleType.CROP_FILL_COMPOSITION) {
			fitSize = TimeUtil.fitSize(originalWidth, originalHeight, compWidth, compHeight);
		} else if (scaleType == LSOScaleType.FILL_COMPOSITION) {
			fitSize = new Vector2(compWidth, compHeight);
		} else {
			fitSize = new Vector2(originalWidth, originalHeight);
		}
		fitWidth=fitSize.x;
		fitHeight= fitSize.y;
		layerWidth = fitSize.x;
		layerHeight = fitSize.y;
		scaleWidth = fitSize.x;
		scaleHeight = fitSize.y;
		
		if (renderer != null) {
			renderer.setPosition(fitSize.x, fitSize.y);
		}
	}

	/**
	 * 设置内容按照合成1/3的大小显示. 并且使用VIDEO_SCALE_TYPE 的模式显示
	 */
	public void setScaleToOneThirdOfComp() {
		// The box uses integer division, so a 720x1280 composition gives 240x426; going through
		// setScaledValue leaves scaleType at NONE.
		Vector2 fitSize = TimeUtil.fitInside(originalWidth, originalHeight, compWidth / 3, compHeight / 3);
		setScaledValue(fitSize.x, fitSize.y);
	}

	/**
	 * 获取可见性 ,默认是可见;
	 * 
	 * @return
	 */
	public int getVisibility() {
		return visibility.get();
	}

	/**
	 * 可见性设置.
	 * 
	 * @param vis
	 */
	public void setVisibility(int vis) {
		// Any other value, such as View.GONE, is stored as VISIBLE.
		if (vis == View.VISIBLE || vis == View.INVISIBLE) {
			visibility.set(vis);
		} else {
			visibility.set(View.VISIBLE);
		}
	}

	/**
	 * 可见性设置.
	 * 
	 * @param vis true: 可见; false:不可见;
	 */
	public void setVisibility(boolean vis) {
		if (vis) {
			setVisibility(View.VISIBLE);
		} else {
			setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 设置缩放的值. 把正方形的图片 拉伸长方形的图.
	 * <b>
	 * 这个函数是操作 图层最终显示的值. 比如宽,高为100*100的图片，此时setScale ，宽100,高 200.
	 * 则内容会被变长为2倍的长度. 如果原来的宽高与合成对比.则可以看成放大了2倍</b>
	 */
	@Override
	public void setScaledValue(float w, float h) {
		// Without a renderer only scaleType changes; otherwise a 100x100 layer set to 100x200 is
		// drawn twice as tall.
		scaleType = LSOScaleType.NONE;
		if (renderer != null) {
			renderer.setPosition(w, h);
			layerWidth = w;
			layerHeight = h;

			this.scaleWidth = w;
			this.scaleHeight = h;
		}
	}

	/**
	 * 获取图层的宽度,是显示出来的宽度
	 */
	public float getLayerWidth() {
		return layerWidth;
	}

	/**
	 * 获取图层的高度,是显示出来的高度
	 */
	public float getLayerHeight() {
		return layerHeight;
	}

	/**
	 * 获取缩放后的宽度.
	 */
	@Override
	public float getScaleWidth() {
		return scaleWidth;
	}

	/**
	 * 获取缩放后的高度.
	 */
	@Override
	public float getScaleHeight() {
		return scaleHeight;
	}

	public int getCompWidth() {
		return compWidth;
	}

	public int getCompHeight() {
		return compHeight;
	}

	/**
	 * 获取图层的旋转角度
	 */
	@Override
	public float getRotation() {
		return rotation;
	}

	/**
	 * 设置图层旋转的角度.
	 */
	@Override
	public void setRotation(float rot) {
		// The raw angle is kept for getRotation, while the renderer gets it brought into 0 to 360:
		// -90 becomes 270 and 725 becomes 5.
		rotation = rot;

		while (rot >= 360) {
			rot = rot - 360;
		}
		while (rot < 0) {
			rot = rot + 360;
		}

		if (renderer != null) {
			renderer.setRotation(rot);
		}

	}

	public void setTouchRotateAngle(float degree) {
		touchRotateAngle = degree;
	}

	/**
	 * 图层是否横向翻转. 纵向翻转.
	 * 
	 * @param isX
	 * @param isY
	 */
	public void setLayerMirror(boolean isX, boolean isY) {
		// Without a renderer the mirror flags are not updated either.
		if (renderer != null) {
			isMirrorX = isX;
			isMirrorY = isY;
			renderer.setFlip(isMirrorX, isMirrorY);
		}
	}

	public void cancelLayerMirror() {// 取消翻转

		if (renderer != null) {
			isMirrorX = false;
			isMirrorY = false;
			renderer.startDraw();
		}
	}

	public boolean isMirrorX() {
		return isMirrorX;
	}

	public boolean isMirrorY() {
		return isMirrorY;
	}
 


	public void setPosition(float x, float y) {

		// Takes the centre in composition coordinates with a top-left origin.
		positionX = x;
		positionY = y;
		
		if(!isSetPosition){
			positionMode = LSOLayerPosition.NONE;
		}
		isSetPosition = false;  
		
		float height = compHeight;

		// The renderer pivot uses a bottom-left origin: with a composition height of 1280, y = 100
		// becomes 1180.
		float newY = height - y; // 转为左下角是原点的坐标.
		renderer.setPivot(x, newY);
	}

 
	/**
	 * Uses the current drawn size, so set the size first; later size changes do not re-place the
	 * layer. Example: in 720x1280 a 240x135 layer at RIGHT_BOTTOM is centred at (600, 1212.5).
	 */
	public void setPosition(LSOLayerPosition pos){
		float height = compHeight;
		
		positionMode = pos;
		isSetPosition = true;

		if (pos == LSOLayerPosition.LEFT_TOP) {
			setPosition(layerWidth / 2, layerHeight / 2);
		} else if (pos == LSOLayerPosition.LEFT_BOTTOM) {
			setPosition(layerWidth / 2, height - layerHeight / 2);
		} else if (pos == LSOLayerPosition.RIGHT_TOP) {
			setPosition(compWidth - layerWidth / 2, layerHeight / 2);
		} else if (pos == LSOLayerPosition.RIGHT_BOTTOM) {
			setPosition(compWidth - layerWidth / 2, height - layerHeight / 2);
		} else if (pos == LSOLayerPosition.LEFT) {
			setPosition(layerWidth / 2, compHeight / 2.0f);
		} else if (pos == LSOLayerPosition.RIGHT) {
			setPosition(compWidth - layerWidth / 2, compHeight / 2.0f);
		} else if (pos == LSOLayerPosition.TOP) {
			setPosition(compWidth / 2.0f, layerHeight / 2);
		} else if (pos == LSOLayerPosition.BOTTOM) {
			setPosition(compWidth / 2.0f, height - layerHeight / 2);
		} else if (pos == LSOLayerPosition.CENTER) {
			setPosition(compWidth / 2.0f, compHeight / 2.0f);
		}
	}
	 
	

	/**
	 * 获取图层的x坐标位置.
	 */
	public float getPositionX() {
		return positionX;
	}

	/**
	 * 获取图层的y坐标.
	 */
	public float getPositionY() {
		return positionY;
	}

	/**
	 * Red的百分比 ,默认是1, 此时和原始的画面一样. 当为0.5时,画面为一半的Red<br>
	 * 
	 * @param red
	 */
	public void setRedPercent(float red) {
		if (renderer != null) {
			renderer.setContrast(red);
		}
	}

	/**
	 * Green的百分比 ,默认是1,此时和原始的画面一样. 当为0.5f时,画面一半的 green
	 * 
	 * @param green
	 */
	public void setGreenPercent(float green) {
		if (renderer != null) {
			renderer.setSaturation(green);
		}
	}

	/**
	 * blue的百分比 ,默认是1,此时和原始的画面一样. 当为0.5f时,画面一半的blue
	 * 
	 * @param blue
	 */
	public void setBluePercent(float blue) {
		if (renderer != null) {
			renderer.setHue(blue);
		}
	}

	/**
	 * Opacity的意思是： 不透明度<b></b> 此时的percent 范围是0~1.0f
	 * 
	 * @param percent
	 */
	public void setOpacityPercent(float percent) {
		if (renderer != null) {
			opacityPercent = percent;
			renderer.setContrast(percent);
			renderer.setSaturation(percent);
			renderer.setHue(percent);
			renderer.setBrightness(percent);
		}
	}

	/**
	 * 获得不透明度的比例 参考:setOpacityPercent()
	 * 
	 * @return
	 */
	public float getOpacityPercent() {
		return opacityPercent;
	}

	/*
	 * 在需要时创建颜色调整滤镜.
	 */
	private void ensureColorFilter() {
		// The check runs under lock, so two threads cannot both create the filter.
		synchronized (lock) {
			if (colorAdjustFilter == null) {
				colorAdjustFilter = new FilterAdjuster(context);
			}
		}
	}

	/**
	 * 设置亮度. <br>
	 * 取值范围0到2.0f, 1.0f时是原生, 0到1.0f之间是弱亮 , 1到2.0f之间是强亮
	 * 
	 * @param percent
	 */
	public void setBrightnessPercent2X(float percent) {
		// The value is cached for the getter and passed to the colour filter at once; the colour
		// setters below follow the same pattern.
		ensureColorFilter();
		this.brightnessPercent2X = percent;
		if (colorAdjustFilter != null) {
			colorAdjustFilter.setBrightness(percent);
		}
	}

	public float getBrightnessPercent2X() {
		return brightnessPercent2X;
	}

	/**
	 * 对比度的调节. 0到2, 其中1是原本的对比度<br>
	 * 
	 * @param percent
	 */
	public void setContrastFilterPercent2X(float percent) {
		ensureColorFilter();
		contrastPercent2X = percent;
		if (colorAdjustFilter != null) {
			colorAdjustFilter.setContrast(percent);
		}
	}

	/**
	 * 获得对比度的比值
	 * 
	 * @return
	 */
	public float getContrastFilterPercent2X() {
		return contrastPercent2X;
	}

	/**
	 * 设置颜色的饱和度.
	 * 
	 * @param percent2x 取值范围为0到2.0f, 1.0f时是默认值.大于1.0时 增加,小于1.0减少
	 */
	 public void setSaturationFilterPercent2X(float percent2x){
		 ensureColorFilter();
		 saturationPercent2X = percent2x;
		 if (colorAdjustFilter != null) {
			 colorAdjustFilter.setSaturation(percent2x);
		 }
	 }



	/**
	 * 获得饱和度的比值
	 * 
	 * @return
	 */
	public float getSaturationFilterPercent2X() {
		return saturationPercent2X;
	}
	
	/**
	 *  设置相对白平衡调和:取值范围为0到2.0f, 1.0f时是默认值.大于1.0时 增加,小于1.0减少
	 * @param percent2x
	 */
	public void setWhiteBalanceFilterPercent2X(float percent2x){
		ensureColorFilter();
		whiteBalancePercent2X = percent2x;
		if (colorAdjustFilter != null) {
			colorAdjustFilter.setTemperature(whiteBalancePercent2X);
		}
	}
	/**
	 * 获取相对白平衡调和
	 * @return
	 */
	public float getWhiteBalanceFilterPercent2X(){
		return whiteBalancePercent2X;
	}
/*
 *  设置相对hue:取值范围为0到2.0f, 1.0f时是默认值.大于1.0时 增加,小于1.0减少
 */
	public void setHueFilterPercent2X(float percent2x){
		
		ensureColorFilter();
		huePercent2X = percent2x;
		if (colorAdjustFilter != null) {
			colorAdjustFilter.setHue(huePercent2X);
		}
	}
	/**
	 * 获取hue  
	 * @return
	 */
	public float getHueFilterPercent2X(){
		return huePercent2X;
	}
	
	/**
	 * 设置曝光, 取值范围为0到2.0f, 1.0f时是默认值.大于1.0时 增加,小于1.0减少 
	 * @param percent2x
	 */
	public void setExposurePercent2X(float percent2x) {
		ensureColorFilter();
		exposurePercent2X = percent2x;
		if (colorAdjustFilter != null) {
			colorAdjustFilter.setExposure(exposurePercent2X);
		}
	}
	/**
	 * 获取 曝光值 
	 * @return
	 */
	public float getExposurePercent2X(){
		return exposurePercent2X;
	}
	/**
	 *  设置锐化, 取值范围为0到2.0f, 1.0f时是默认值.大于1.0时 增加,小于1.0减少
	 * @param percent2x
	 */
	public void setSharpFilterPercent2X(float percent2x) {
		ensureColorFilter();
		sharpPercent2X = percent2x;
		if (colorAdjustFilter != null) {
			colorAdjustFilter.setSharpness(sharpPercent2X);
		}
	}
	/**
	 * 获取锐化调节值
	 * @return
	 */
	public float getSharpFilterPercent2X(){
		return sharpPercent2X;
	}
	 

	/**
	 * 设置美颜等级, 0时关闭美颜.
	 * 
	 * @param level
	 */
	public void setBeautyLevel(float level) {
		 
		// The level is stored before the chain exists; a level of 0 disables the chain but keeps
		// it, and the calls after the lock run without it.
		beautyLevel = level;

		synchronized (lock) {
			if (beautyFilter == null) {
				beautyFilter = new BeautyFilterChain(context);
			}
		}
		if (level == 0)
			beautyFilter.disable();
		else
			beautyFilter.setBeautyLevel(beautyLevel);
	}

	public float getBeautyLevel() {
		return beautyLevel;
	}

	/**
	 * 设置滤镜, 会替换掉当前已有的滤镜. 传入null时仅移除已有的滤镜.
	 */
 
	public void setFilter(LanSongFilter filter) {
		// Every active and pending node is queued for removal and the new nodes are queued for
		// addition, so the swap takes effect on the next frame; null only clears. Both blur filter
		// types add two nodes, first body 1 then body 2.
		synchronized (lock) {
			if (activeFilters.size() > 0) {
				removedFilters.addAll(activeFilters);
				activeFilters.clear();
			}
			removedFilters.addAll(pendingFilters);
			pendingFilters.clear();
			if (filter != null) {
				if (filter instanceof LanSongGaussianBlurFilter) { // 高斯需要特殊设置.
					LanSongGaussianBlurFilter gaussianBlurFilter = (LanSongGaussianBlurFilter) filter;

					pendingFilters.add(new FilterRenderer2(context, gaussianBlurFilter.getBlurBody1()));
					pendingFilters.add(new FilterRenderer2(context, gaussianBlurFilter.getBlurBody2()));
				} else if (filter instanceof LanSongBlurFilter) { // 高斯需要特殊设置.
					LanSongBlurFilter gaussianBlurFilter = (LanSongBlurFilter) filter;

					pendingFilters.add(new FilterRenderer2(context, gaussianBlurFilter.getBlurBody1()));
					pendingFilters.add(new FilterRenderer2(context, gaussianBlurFilter.getBlurBody2()));
				} else {
					pendingFilters.add(new FilterRenderer2(context, filter));
				}
			}
		}
	}

	/**
	 * Only nodes already in activeFilters are matched, so a filter still waiting in pendingFilters
	 * is not removed by this call.
	 */
	public void removeFilter(LanSongFilter filter) {
		synchronized (lock) {
			if (filter != null) {
				if (filter instanceof LanSongGaussianBlurFilter) {
					LanSongGaussianBlurFilter gaussianBlurFilter = (LanSongGaussianBlurFilter) filter;
					markFilterRemoved(gaussianBlurFilter.getBlurBody1());
					markFilterRemoved(gaussianBlurFilter.getBlurBody2());
				} else if (filter instanceof LanSongBlurFilter) {
					LanSongBlurFilter gaussianBlurFilter = (LanSongBlurFilter) filter;
					markFilterRemoved(gaussianBlurFilter.getBlurBody1());
					markFilterRemoved(gaussianBlurFilter.getBlurBody2());
				} else {
					markFilterRemoved(filter);
				}
			}
		}
	}

	/**
	 * Called with lock held; queues every active node whose filter equals the given one, and
	 * applyFilters takes them out of the chain.
	 */
	private void markFilterRemoved(LanSongFilter filter) {
		for (FilterRenderer2 node : activeFilters) {
			if (filter.equals(node.filter)) {
				removedFilters.add(node);
			}
		}
	}

	/**
	 * 增加一个滤镜, 会添加到当前滤镜链的尾部. 已存在的滤镜不会重复添加.
	 */
	public void addFilter(LanSongFilter filter) {
		// The duplicate check looks only at activeFilters, comparing each node's filter with the
		// one passed in; new nodes go to the end of the pending queue.
		synchronized (lock) {
			if (filter != null) {

				for (FilterRenderer2 activeFilter : activeFilters) {
					if (activeFilter.filter.equals(filter)) {
						return;
					}
				}
				if (filter instanceof LanSongGaussianBlurFilter) { // 高斯需要特殊设置.
					LanSongGaussianBlurFilter gaussianBlurFilter = (LanSongGaussianBlurFilter) filter;

					pendingFilters.add(new FilterRenderer2(context, gaussianBlurFilter.getBlurBody1()));
					pendingFilters.add(new FilterRenderer2(context, gaussianBlurFilter.getBlurBody2()));
				} else if (filter instanceof LanSongBlurFilter) { // 高斯需要特殊设置.
					LanSongBlurFilter gaussianBlurFilter = (LanSongBlurFilter) filter;

					pendingFilters.add(new FilterRenderer2(context, gaussianBlurFilter.getBlurBody1()));
					pendingFilters.add(new FilterRenderer2(context, gaussianBlurFilter.getBlurBody2()));
				} else {
					pendingFilters.add(new FilterRenderer2(context, filter));
				}
			}
		}
	}

	/**
	 * Same clearing as setFilter(null): every node is destroyed on the next frame.
	 */
	public void removeAllFilter() {
		synchronized (lock) {
			if (activeFilters.size() > 0) {
				removedFilters.addAll(activeFilters);
				activeFilters.clear();
			}
			removedFilters.addAll(pendingFilters);
			pendingFilters.clear();
		}
	}

	/**
	 * 往图层上添加特效, 每个图层最多20个. <br>
	 * 特效的路径jsonPath是用户已经准备好的文件.
	 * 
	 * 特效会添加到图层的末尾.
	 * 
	 * @param jsonPath
	 */
	public LSOEffect addEffectAtLayerEnd(String jsonPath) {
		// The count is checked before taking the lock, and effects marked for removal still count
		// until the next frame drops them.
		if (effects.size() > 20) {
			LSOLog.e("effect list size is more than 20(\u4e00\u4e2a\u56fe\u5c42\u6700\u5927\u7279\u6548\u4e2a\u6570\u662f20\u4e2a");
			return null;
		}

		LSOEffect effect = null;

		synchronized (lock) {
			if (FileUtils.fileExist(jsonPath)) {

				try {
					effect = new LSOEffect(jsonPath, compStartTimeUs, durationUs);
					// The effect is placed to end with the layer: a layer at 2 s lasting 6 s with
					// a 1.5 s effect starts it at 6.5 s.
					effect.setStartTimeOfComp(compStartTimeUs + durationUs - effect.getDisplayDurationUs());
					effects.add(effect);
					return effect;
				} catch (Exception e) {
					LSOLog.e(" new LSOEffect error. jsonPath is " + jsonPath, e);
					return null;
				}

			} else {
				LSOLog.e("addEffectAtCompTimeUs error, file is not exist. or  add time position error.");
				return null;
			}
		}
	}

	/**
	 * 往图层上添加特效, 每个图层最多20个. <br>
	 * 特效的路径jsonPath是用户已经准备好的文件.
	 * 
	 * 特效会添加到图层开始的位置
	 * 
	 * @param jsonPath
	 */
	public LSOEffect addEffectAtLayerHead(String jsonPath) {
		if (effects.size() > 20) {
			LSOLog.e("effect list size is more than 20(\u4e00\u4e2a\u56fe\u5c42\u6700\u5927\u7279\u6548\u4e2a\u6570\u662f20\u4e2a");
			return null;
		}

		LSOEffect effect = null;

		synchronized (lock) {
			if (FileUtils.fileExist(jsonPath)) {
				try {
					effect = new LSOEffect(jsonPath, compStartTimeUs, durationUs);
					// The effect starts together with the layer.
					effect.setStartTimeOfComp(compStartTimeUs);
					effects.add(effect);
					return effect;
				} catch (Exception e) {
					LSOLog.e(" new LSOEffect error. jsonPath is " + jsonPath, e);
					return null;
				}

			} else {
				LSOLog.e("addEffectAtCompTimeUs error, file is not exist. or  add time position error.");
				return null;
			}
		}
	}

	/**
	 * 在合成的某个时间添加一个特效.
	 * @param jsonPath
	 * @param time  要添加特效的位置, 需在图层的显示时间段内
	 * @return
	 */
	public LSOEffect addEffectAtCompTimeUs(String jsonPath, long time) {
		if (effects.size() > 20) {
			LSOLog.e("effect list size is more than 20(\u4e00\u4e2a\u56fe\u5c42\u6700\u5927\u7279\u6548\u4e2a\u6570\u662f20\u4e2a");
			return null;
		}

		LSOEffect effect = null;

		synchronized (lock) {
			// The time must lie within the layer span, both ends included; a missing file or a
			// time outside it returns null with a log.
			if (FileUtils.fileExist(jsonPath)
					&& (time >= compStartTimeUs && time <= (compStartTimeUs
							+ durationUs))) {
				try {
					effect = new LSOEffect(jsonPath, compStartTimeUs, durationUs);
					effect.setStartTimeOfComp(time);
					effects.add(effect);
					return effect;
				} catch (Exception e) {
					LSOLog.e(" new LSOEffect error. jsonPath is " + jsonPath, e);
					return null;
				}

			} else {
				LSOLog.e(
						"addEffectAtCompTimeUs error, file is not exist. or  add time position error.");
				return null;
			}
		}

	}

	/**
	 * 当前图层所有特效信息List
	 * 
	 * @return
	 */
	public List<LSOEffect> getAllEffectList() {
		// Returns a copy, so callers can iterate while the render thread changes the list; effects
		// waiting for removal are still in it.
		ArrayList<LSOEffect> newList = new ArrayList<LSOEffect>();
		synchronized (lock) {
			newList.addAll(effects);
		}
		return newList;
	}

	/**
	 * 所有的特效删除,注意, 如果需要添加, 需要重新添加.
	 */
	public void removeAllEffectList() {
		// Effects are only marked; applyFilters releases them and takes them out of the list on
		// the next frame.
		synchronized (lock) {
			for (LSOEffect obj : effects) {
				obj.requestReset();
			}
		}
	}

	/**
	 * 移除某个特效
	 * 
	 * @param effect
	 */
	public void removeEffect(LSOEffect effect) {
		synchronized (lock) {
			if (effect == null || effects == null) {
				return;
			} else {
				// Only an effect in this layer's list is marked; removal happens in applyFilters.
				if (effects.contains(effect)) {
					effect.requestReset();
				}
			}
		}
	}

	/**
	 * 播放一个特效: 当前未实现, 仅打印错误.
	 * 
	 * @param effect
	 */
	public void playEffect(LSOEffect effect) {
		LSOLog.e("playEffect error. effect is:" + effect);
	}

	/**
	 * 判断传入的jsonPath是否是有效的特效模板.
	 * 
	 * @param jsonPath
	 * @return true:ok的特效,false,不是有效的特效
	 */
	public static boolean isEffectJson(String jsonPath){
		// True only when the file exists and TimeUtil.fileContainsMask accepts it.
		if(FileUtils.fileExist(jsonPath) && TimeUtil.fileContainsMask(jsonPath) ){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * 往图层上添加动画, 每个图层最多20个. <br>
	 * @param jsonPath
	 * @param time
	 * @return
	 */
	public LSOAnimation addAnimationAtCompTimeUs(String jsonPath, long time) {
		// Same limit, time check and failure handling as addEffectAtCompTimeUs, but the object
		// goes into the animations list.
		if (animations.size() > 20) {
			LSOLog.e("The maximum number of animations is 20(\u4e00\u4e2a\u56fe\u5c42\u6700\u5927\u52a8\u753b\u4e2a\u6570\u662f20\u4e2a)");
			return null;
		}

		LSOAnimation anim = null;

		synchronized (lock) {
			if (FileUtils.fileExist(jsonPath)
					&& (time >= compStartTimeUs && time <= (compStartTimeUs
							+ durationUs))) {
				try {
					anim = new LSOAnimation(jsonPath, compStartTimeUs, durationUs, 3);
					anim.setStartTimeOfComp(time);
					animations.add(anim);
					return anim;
				} catch (Exception e) {
					LSOLog.e(" addAnimationAtCompTimeUs error. jsonPath is " + jsonPath, e);
					return null;
				}
			} else {
				LSOLog.e("addAnimationAtCompTimeUs error, file is not exist. or  add time position error.");
				return null;
			}
		}
	}

	 public long getTransitionStartTimeOfComp(){
		// End of the layer's normal span: a layer at 2 s lasting 6 s gives 8000000.
		return compStartTimeUs + durationUs ;
	}

	/**
	 * Runs on each frame from drawLayer and returns the texture after every stage; each stage
	 * takes the previous stage's output id.
	 */
	private int applyFilters(int incomingTextureId) { // 这个方法用于处理图层上的各个滤镜.
		int textureId = incomingTextureId;

		// Turning matting off destroys its nodes here, on the frame path.
		if (!isEnableGreenMatting.get()) {
			if (!edLayerFilterNodes.isEmpty()) { // 不需要抠图时, 清除抠图的滤镜.
				for (FilterRenderer2 node : edLayerFilterNodes) {
					node.destroy();
				}
				edLayerFilterNodes.clear();
			}

		}

		// A fresh GreenMattingFilter gets only the stored level; a colour-hold range set on an
		// earlier filter object is not carried over.
		if (isEnableGreenMatting.get() && edLayerFilterNodes.isEmpty()) {

			edLayerGreenMattingFter = new GreenMattingFilter();
			edLayerGreenMattingFter.setLevel(edLayerGreenMattingRGBLevel);

			FilterRenderer2 filterHolder = new FilterRenderer2(context, edLayerGreenMattingFter);
			filterHolder.initProgram(context);

			edLayerFilterNodes.add(filterHolder);

			FilterRenderer2 filterPassHolder = new FilterRenderer2(context,
					new PassThroughFilter());

			filterPassHolder.initProgram(context);
			edLayerFilterNodes.add(filterPassHolder);

			BitmapFilter bitmapFilter = new BitmapFilter();
			bitmapFilter.setBitmapOnGPU(TimeUtil.createBlackBitmap(), true);

			FilterRenderer2 bitmapFilterHolder = new FilterRenderer2(context, bitmapFilter);
			bitmapFilterHolder.initProgram(context);
			edLayerFilterNodes.add(bitmapFilterHolder);
		}
		// Removals are applied before additions. This lets setFilter, which moves every active
		// node to removedFilters and queues new ones, swap the whole chain within one frame
		// without destroying a node it just added.
		// They run under lock, as setFilter and addFilter change these lists from other threads.
		synchronized (lock) {
			if (removedFilters.size() > 0) {
				for (FilterRenderer2 node : removedFilters) {
					if (activeFilters.contains(node)) {
						activeFilters.remove(node);
					}
					node.destroy();
				}
				removedFilters.clear();
			}
			if (pendingFilters.size() > 0) {
				for (FilterRenderer2 node : pendingFilters) {
					if (!activeFilters.contains(node)) {
						activeFilters.add(node);
					}

				}
				pendingFilters.clear();
			}
		}

		// State 1 with a bitmap replaces any old mask node with a new one and drops the bitmap
		// reference; state 2 destroys the node; a state of 1 without a bitmap does nothing.
		synchronized (edLayerMaskFilterLock) {

			if (edLayerMaskBitmapState == 1 && edLayerMaskBitmapToTexture != null) {

				if (edLayerMaskFilterNode != null) {
					edLayerMaskFilterNode.destroy();
					edLayerMaskFilterNode = null;
				}

				LanSongMaskBlendFilter maskFilter = new LanSongMaskBlendFilter();
				maskFilter.setBitmapOnGPU(edLayerMaskBitmapToTexture, edLayerRecycleBitmap);
				edLayerMaskFilterNode = new FilterRenderer2(context, maskFilter);
				edLayerMaskBitmapToTexture = null;
			}

			if (edLayerMaskBitmapState == 2) {
				if (edLayerMaskFilterNode != null) {
					edLayerMaskFilterNode.destroy();
					edLayerMaskFilterNode = null;
				}
			}

			edLayerMaskBitmapState = 0;
		}
		// Layer-relative time for filters: at 5 s in a layer starting at 2 s it is 3000000.
		long lasyt = currentTimeUs - compStartTimeUs;

		synchronized (lock) {

			// Stage order: matting (when not after), texture listener, beauty, colour adjust, user
			// filters, animations, effects, matting (when after), mask.
			if (!isAfterDoGreenMatting) {
				if (!edLayerFilterNodes.isEmpty()) {
					for (int i = 0, N = edLayerFilterNodes.size(); i < N; i++) {
						textureId = edLayerFilterNodes.get(i).drawFrame(originalWidth, originalHeight, textureId,
								lasyt);
					}
				}
			}

			if (onLayerTextureOutListener != null) {
				// Type 11 layers skip the listener; a return of -1 keeps the current texture, and
				// an exception is logged and the current texture kept.
				if (layerType != 11) {
					try {
						int processedId = onLayerTextureOutListener.textureProcessOnGPU(textureId, originalWidth,
								originalHeight);
						if (processedId != -1) {
							textureId = processedId;
						}
					} catch (Exception e) {
						LSOLog.e("LSOCamLayer onLayerTextureOutListener  error. exception is ", e);
					}
				}
			}

			if (beautyFilter != null) {
				textureId = beautyFilter.process(originalWidth, originalHeight, textureId, lasyt);
			}

			if (colorAdjustFilter != null) {
				textureId = colorAdjustFilter.applyFilters(originalWidth, originalHeight, textureId,
						lasyt);
			}

			if (activeFilters.size() > 0) {
				for (FilterRenderer2 node : activeFilters) {
					textureId = node.drawFrame(originalWidth, originalHeight, textureId, lasyt);
				}
			}

			if (animations != null && animations.size() > 0) {

				// Walks backwards so removing an entry does not skip the next one.
				for (int i = animations.size() - 1; i >= 0; i--) {

					LSOAnimation anim = animations.get(i);
					if (anim.isResetPending()) {
						anim.releaseResources();
						animations.remove(anim);
					}
				}

				for (LSOAnimation anim : animations) {
					// Animations get the composition time, not the layer-relative time used by
					// filters.
					textureId = anim.renderFrame(originalWidth, originalHeight, textureId, currentTimeUs);
				}
			}

			// 绘制用户设置的特效.
			if (effects != null && effects.size() > 0) {

				// Effects marked by removeEffect or removeAllEffectList are released and dropped
				// here, walking backwards for the same reason as animations.
				for (int i = effects.size() - 1; i >= 0; i--) {

					LSOEffect effect = effects.get(i);
					if (effect.isResetPending()) {
						effect.releaseResources();
						effects.remove(effect);
					}
				}

				for (LSOEffect effect : effects) {
					textureId = effect.renderFrame(originalWidth, originalHeight, textureId, currentTimeUs);
				}
			}

			if (isAfterDoGreenMatting) {
				if (!edLayerFilterNodes.isEmpty()) {
					for (int i = 0, N = edLayerFilterNodes.size(); i < N; i++) {
						textureId = edLayerFilterNodes.get(i).drawFrame(originalWidth, originalHeight, textureId,
								lasyt);
					}
				}
			}

			// The mask runs last, so it applies to the output of every earlier stage.
			if (edLayerMaskFilterNode != null) {
				textureId = edLayerMaskFilterNode.drawFrame(originalWidth, originalHeight, textureId, lasyt);
			} 
		}
		return textureId;
	}

	/**
	 * 标记图层从合成中移除.
	 */
	public void removeFromComp() {
		// Only sets a flag that isRemovedFromComp and isRemoved report; nothing is released here.
		markRemove.set(true);
	}

	/**
	 * 图层是否已被标记为从合成中移除.
	 * 
	 * @return
	 */
	public boolean isRemovedFromComp() {
		return markRemove.get();
	}

	 protected final boolean isRemoved() {
		return markRemove.get();
	}

	/**
	 * 设置绿幕抠图是否在滤镜和特效之后执行.
	 * 
	 * @param isAfter
	 */
	public void setAfterDoGreenMatting(boolean isAfter) {
		// Written without the lock that applyFilters holds while reading it, so the change may
		// apply from the next frame on.
		isAfterDoGreenMatting = isAfter;
	}

	/**
	 * 设置图层音量.
	 */
	public void setAudioVolume(float vol) {

	}

	/**
	 * 获取图层的音频音量： 默认是1.0;
	 * 
	 * @return
	 */
	public float getAudioVolume() {
		LSOLog.e("get Audio  Volume error. use parent LSOLayer method");
		return 1.0f;
	}

	/**
	 * Empty hooks in this class.
	 */
	protected void onEnter() {

	}

	protected void onExit() {

	}

/**
 * 获取讯飞语音的路径.
 * @return
 */
	public String getXunFeiAudioPath() {
		LSOLog.e("getXunFeiAudioPath error. return null");
		return null;
	}

	/**
	 * 标记开启美颜.
	 */
	public void setBeautyLevel() {
		setBeautyLevelFlag.set(true);
	}

	/**
	 * 取消绿幕抠图.
	 */
	public void cancelGreenMatting() {
		// The matting nodes are destroyed on the next frame; the level is kept, so setGreenMatting
		// turns matting back on with it.
		isEnableGreenMatting.set(false);
	}

	/**
	 * 当前是否开启绿幕抠图
	 * 
	 * @return
	 */
	public boolean isGreenMatting() {
		return isEnableGreenMatting.get();
	}

	/**
	 * 设置绿幕抠图, 使用当前的抠图等级. 更改等级, 见setGreenMattingLevel
	 */
	public void setGreenMatting() {
		// Turns matting on with the stored level, which starts at
		// TimeUtil.DEFAULT_GREEN_MATTING_LEVEL.
		setGreenMattingLevel(edLayerGreenMattingRGBLevel);
	}

	/**
	 * 设置抠图等级. 大于0时开启抠图, 否则关闭.<br>
	 * 
	 * @param level
	 */
	public void setGreenMattingLevel(int level) {
		// A level of 0 or below only turns matting off and leaves the stored level as it was; a
		// positive level updates the live filter when one exists.
		if (level > 0) {
			edLayerGreenMattingRGBLevel = level;

			if (isEnableGreenMatting.get() && edLayerGreenMattingFter != null) {
				edLayerGreenMattingFter.setLevel(edLayerGreenMattingRGBLevel);
			}
			isEnableGreenMatting.set(true);

		} else {
			isEnableGreenMatting.set(false);
		}
	}

	/**
	 * 设置精抠时候的值, 范围在0~1.0f之间.
	 * 
	 * @param value 范围在0~1.0f之间,
	 */
	public void setGreenMattingColorHold(float value) {
		// The value is stored even when the range call fails, which happens while matting is off
		// or before applyFilters has built the filter.
		setGreenMattingColorHoldRange(0.0f, value);
		edLayerGreenMattingColorHold = value;
	}

	/*
	 * 获取精抠时候的值.
	 */
	public float getGreenMattingColorHold() {
		return edLayerGreenMattingColorHold;
	}

	public float getDefaultGreenMattingValue() {
		return TimeUtil.DEFAULT_GREEN_MATTING_VALUE;
	}

	/**
	 * 精细调整绿幕抠图的效果
	 * 
	 * @param minC
	 * @param maxC
	 */
	public void setGreenMattingColorHoldRange(float minC, float maxC) {
		// Only works after applyFilters has built the matting filter, so a call on the same frame
		// that matting was turned on is refused with a log.
		if (isEnableGreenMatting.get() && edLayerGreenMattingFter != null) {
			edLayerGreenMattingFter.setColorHoldRange(minC, maxC);
		} else {
			LSOLog.e("setGreenMattingColorHoldRange  error" + "  min:" + minC + " max:" + maxC + " enable:"
					+ isEnableGreenMatting.get());
		}
	}

	/**
	 * 获取抠图的等级
	 * 
	 * @return
	 */
	public int getGreenMattingLevel() {
		return edLayerGreenMattingRGBLevel;
	}

	/**
	 * 设置 遮罩的图, 对本图层有效. <br>
	 * 
	 * 遮罩的原理是,本图层按照遮罩bitmap上的透明(Alpha)区域,来进行透明的操作. <br>
	 * 
	 * @param bitmap
	 * @param isRecycle 是否回收做为遮罩的Bitmap
	 */
	public void setMaskBitmapWithRecycle(Bitmap bitmap, boolean isRecycle) {
		// Null or recycled bitmaps are ignored; a second call before the next frame replaces the
		// pending bitmap.
		if (bitmap == null || bitmap.isRecycled()) {
			return;
		} else {
			synchronized (edLayerMaskFilterLock) {
				edLayerMaskBitmapToTexture = bitmap;
				edLayerMaskBitmapState = 1;
				edLayerRecycleBitmap = isRecycle;
			}
		}
	}

	/**
	 * 取消Bitmap遮罩图<br>
	 */
	public void cancelMaskBitmap() {
		// Overrides a mask set since the last frame; the mask node is destroyed on the next frame.
		synchronized (edLayerMaskFilterLock) {
			edLayerMaskBitmapState = 2;
		}
	}

	/**
	 * 对背景模糊, 大于0时开启, 否则关闭. <br>
	 * 
	 * @param levelPercent
	 */
	public void setBackGroundBlurLevel(float levelPercent) {
		// Clears the renderer colour to transparent and turns the fill overlay off; the blur
		// helper itself is created or released by the next prepareFrameBuffers.
		if (renderer != null) {
			renderer.setColor(0, 0, 0, 0);
		}

		edBlurASpectFillOverlayStatus.set(false);

		// Levels above 0 turn blur on and update a live blur helper; 0 or below turns it off.
		if (levelPercent > 0) {
			edLayerBlurStatus.set(true);

			edLayerBlurLevel = levelPercent;
			if (edLayerBlurForEditorImageFilter != null) {
				edLayerBlurForEditorImageFilter.setBlurFactor(edLayerBlurLevel);
			}

		} else {
			edLayerBlurStatus.set(false);
		}
	}

	/**  
	 * 是否开启了背景模糊:
	 * 
	 * @return
	 */
	public boolean isBackGroundBlur() {
		return edLayerBlurStatus.get();
	}
 


	@Override
	public String toString() {

		StringBuilder sb = new StringBuilder();
		sb.append("Layer Size: ").append(getLayerWidth()).append(" x ").append(getLayerHeight()).append("\n")
				.append(" position:").append(getPositionX()).append(" x ").append(getPositionY());
		return sb.toString();
	}

	/**
	 * Destroys active, removed and matting filter nodes, the mask node, the colour and beauty
	 * filters, the renderer and both helper layers; effects and animations release their resources
	 * but stay in their lists.
	 */
	protected void releaseResources() {
		synchronized (lock) {
			if (colorAdjustFilter != null) {
				colorAdjustFilter.release();
				colorAdjustFilter = null;
			}
			if (beautyFilter != null) {
				beautyFilter.release();
				beautyFilter = null;
			}

			// removedFilters:待删除的滤镜, activeFilters:当前正在使用中的滤镜.

			for (FilterRenderer2 node : removedFilters) {
				node.destroy();
			}
			removedFilters.clear();

			for (FilterRenderer2 node : activeFilters) {
				node.destroy();
			}
			activeFilters.clear();

			for (FilterRenderer2 node : edLayerFilterNodes) {
				node.destroy();
			}
			edLayerFilterNodes.clear();

			synchronized (edLayerMaskFilterLock) {
				if (edLayerMaskFilterNode != null) {
					edLayerMaskFilterNode.destroy();
					edLayerMaskFilterNode = null;
				}
			}

			if (animations != null && animations.size() > 0) {

				for (int i = animations.size() - 1; i >= 0; i--) {

					LSOAnimation anim = animations.get(i);
					anim.releaseResources();
				}
			}

			if (effects != null && effects.size() > 0) {

				for (int i = effects.size() - 1; i >= 0; i--) {

					LSOEffect effect = effects.get(i);
					effect.releaseResources();
				}
			}

			if (renderer != null) {
				renderer.release();
				renderer = null;
			}
			// A fresh unsized frame buffer replaces the released one, so later calls on
			// frameBuffer still find an object.
			frameBuffer.release();
			frameBuffer = new ViewportRenderer();

			if (edLayerBlurForEditorImageFilter != null) {
				edLayerBlurForEditorImageFilter.release();
				edLayerBlurForEditorImageFilter = null;
			}

			if (bitmapBlurEditorOverLayFilter != null) {
				bitmapBlurEditorOverLayFilter.release();
				bitmapBlurEditorOverLayFilter = null;
			}

			// The listener is told about the release unless setSkipReleaseCallback was called.
			if (onLayerTextureOutListener != null && !skipReleaseCallback) {
				onLayerTextureOutListener.onReleaseOnGPU();
			}
		}
		// Cleared outside the lock; initLayer will set up again, but only after setCompAndViewSize
		// has recreated the renderer.
		initialized.set(false);
	}
 
}
